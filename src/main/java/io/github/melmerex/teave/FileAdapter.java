/*
 * Binds FileItems.FileItem entries to RecyclerView items as phone rows or TV tiles, a choice made
 * once from isPhone. Each bind fills the name, size and date text and resolves the icon drawable
 * from the resource name the item carries. Taps reach the listener as an adapter position into the
 * caller's list, which is held by reference.
 */
package io.github.melmerex.teave;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows files as phone rows or TV tiles, each with its icon, name, size and date.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    public interface OnFileClickListener {
        void onItemClick(View v, int position);
    }

    private final Context context;
    private final List<FileItems.FileItem> files;
    private final boolean isPhone;
    private OnFileClickListener listener;

    /**
     * showThumbnails is accepted for the caller's sake; every item shows its icon.
     */
    public FileAdapter(Context context, List<FileItems.FileItem> files, boolean isPhone, boolean showThumbnails) {
        this.context = context;
        this.files = files;
        this.isPhone = isPhone;
    }

    public void setOnItemClickListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // isPhone is final, so switching between the phone and TV layouts needs a new adapter.
        View view = LayoutInflater.from(context).inflate(isPhone ? R.layout.item_file_phone : R.layout.item_file_tv, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getSize is unboxed for formatting, so any item with a date needs a non-null size. Only a
        // dateless item may leave it null.
        FileItems.FileItem item = files.get(position);
        holder.name.setText(item.getName());
        // The explorer entry has no date and no real size.
        holder.size.setText(item.getDate() == null ? "" : Formatter.formatShortFileSize(context, item.getSize()));
        // A null date clears the date text, because TextView shows null as empty.
        holder.date.setText(item.getDate());
        // The name is looked up among this app's drawables on every bind. A name with no match
        // gives 0, which sets no image.
        holder.icon.setImageResource(context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;
        final TextView size;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.fileicon);
            name = (TextView) itemView.findViewById(R.id.filename);
            size = (TextView) itemView.findViewById(R.id.filesize);
            date = (TextView) itemView.findViewById(R.id.filedate);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at tap time and is passed on as NO_POSITION (-1) if the
                // item is being removed.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
