/*
 * Drop-down adapter for an email field. Its filter builds suggestions from the typed text and the
 * domain list, and publishResults swaps them into the adapter's own list. Domains must begin with
 * '@' to match typed text that already holds one.
 */
package com.zalmerel.spine.huspine;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/** Completes the typed name with each domain that starts as the typed "@..." part does. */
class MIEmailAdapter extends ArrayAdapter<String> {
    private final List<String> domains;

    public MIEmailAdapter(Context context, int resource, List<String> domains) {
        // The adapter starts with its own empty list; only the filter fills it.
        super(context, resource, new ArrayList<String>());
        this.domains = domains;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence typed) {
                ArrayList<String> emails = new ArrayList<String>();
                // Null input counts as empty text, so every domain is offered on its own.
                String text = typed == null ? "" : typed.toString();
                int at = text.indexOf('@');
                for (String domain : domains) {
                    if (at < 0 || domain.startsWith(text.substring(at))) {
                        emails.add((at < 0 ? text : text.substring(0, at)) + domain);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = emails;
                results.count = emails.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence typed, FilterResults results) {
                // Clearing first means each filter pass replaces the suggestions rather than
                // adding to them.
                clear();
                addAll((List<String>) results.values);
            }
        };
    }
}
