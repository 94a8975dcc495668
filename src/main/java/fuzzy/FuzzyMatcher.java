package fuzzy;

import me.xdrop.fuzzywuzzy.FuzzySearch;
import me.xdrop.fuzzywuzzy.algorithms.DefaultStringFunction;

/**
 * Scores how well a search query matches a text, from 0 (no likeness) to 100 (the query found
 * whole in the text). Both are lowercased and stripped of punctuation first, so "calc" scores 100
 * against "Calculator" and "com.example.calc".
 */
public class FuzzyMatcher {
    public static Integer score(String query, String text) {
        return FuzzySearch.partialRatio(query, text, new DefaultStringFunction());
    }
}
