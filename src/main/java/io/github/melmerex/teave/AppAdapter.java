/*
 * Binds a list of AppInfo entries to RecyclerView items, picking the row or tile layout from the
 * layout mode and loading each icon from the package manager at bind time. Taps go from the item
 * view to its ViewHolder and on to the listener as an adapter position into the same list. The
 * list is kept by reference, so the caller owns it and must notify the adapter after changing it.
 */
package io.github.melmerex.teave;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows apps as tiles (layout mode 1: icon over label) or rows (layout mode 2: icon, label and
 * package name). Binds only label and package name, the fields search results carry.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

    public interface OnAppClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<AppInfo> apps;
    private final int layoutMode;
    /**
     * Null until setOnItemClickListener is called, and taps made before then are dropped.
     */
    private OnAppClickListener listener;

    public AppAdapter(Context context, List<AppInfo> apps, int layoutMode) {
        this.context = context;
        this.apps = apps;
        this.layoutMode = layoutMode;
    }

    public void setOnItemClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only mode 2 picks the row layout. Mode 1 and any other value give the tile.
        View view = LayoutInflater.from(context).inflate(layoutMode == 2 ? R.layout.item_app_row : R.layout.item_app_tile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        String packageName = app.getPackageName().toString();
        holder.label.setText(app.getLabel());
        // The tile layout may have no package view, which leaves the field null, so the package
        // name is set only where a row shows it.
        if (holder.packageName != null) {
            holder.packageName.setText(packageName);
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView label;
        final TextView packageName;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.appicon);
            label = (TextView) itemView.findViewById(R.id.applabel);
            packageName = (TextView) itemView.findViewById(R.id.apppackage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at tap time, so it follows moves made since binding. It may
                // be NO_POSITION (-1) while the item is being removed, and it is passed on
                // unchanged.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
