/*
 * Supplies language names to a spinner-style list: the closed view and each dropdown row are
 * separate inflations of the same row layout, both filled with the name from getItem. The closed
 * view differs only in drawing its text white. Neither path reuses convertView, so every call
 * inflates a new row.
 */
package in.bririria.bririria.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.SupportedLanguagesResponse;

import java.util.List;

public class SupportedLanguagesAdapter extends ArrayAdapter<SupportedLanguagesResponse.Language> {
    private LayoutInflater inflater;
    BriririaApplication application;
    public SupportedLanguagesAdapter(Activity context, List<SupportedLanguagesResponse.Language> languages) {
        // The layout given to super is not what displays rows, since getView and getDropDownView
        // both inflate their own.
        super(context, R.layout.supported_languages_row, languages);
        // Cache the LayoutInflater to avoid asking for a new one each time.
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The cast requires the app's Application object to be a BriririaApplication.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // convertView is dropped here, so a recycled row is never reused.
        return getDropdownView(position, parent);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCollapsedView(position, parent);
    }

    private View getDropdownView(final int position, ViewGroup parent) {
        // Inflate the row layout
        View rootView=inflater.inflate(R.layout.supported_languages_row, parent, false);

        SupportedLanguagesResponse.Language language = getItem(position);
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        textView.setText(language.name);
        return rootView;
    }

    private View getCollapsedView(final int position, ViewGroup parent) {
        // Inflate the row layout
        View rootView=inflater.inflate(R.layout.supported_languages_row, parent, false);

        SupportedLanguagesResponse.Language language = getItem(position);
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        // Only the collapsed view sets white text; dropdown rows keep the layout's own color.
        textView.setTextColor(getContext().getResources().getColor(R.color.white));
        textView.setText(language.name);
        return rootView;
    }

}
