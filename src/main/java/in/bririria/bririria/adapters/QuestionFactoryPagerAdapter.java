/*
 * Pages through banner entries in a pager where each page takes 80% of the width, so the next page
 * shows at the edge. Each page shows the entry's text and subtext. Entries with a non-empty url
 * also get the button text appended in the subtext color, and open that url with a view intent
 * when tapped.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.data.models.NetworkClasses.BannerResponse;

import java.util.ArrayList;

public class QuestionFactoryPagerAdapter extends PagerAdapter {

    private Context mContext;
    public ArrayList<BannerResponse.BannerEntry> list;

    public QuestionFactoryPagerAdapter(Context context, ArrayList<BannerResponse.BannerEntry> list) {
        this.mContext = context;
        this.list = list;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_question_factory_pager, container, false);
        TextView titleTextView = layout.findViewById(R.id.titleTextView);
        TextView descriptionTextView = layout.findViewById(R.id.descriptionTextView);


        final BannerResponse.BannerEntry item = list.get(position);
        titleTextView.setText(item.text);
        // Set as plain text first; overwritten below only when the entry has a url.
        descriptionTextView.setText(item.subText);

        // The page is added before the url check, so it appears whether or not it is tappable.
        container.addView(layout);

        // url must not be null here. An empty url leaves the page without a click handler or a
        // button label.
        if (!item.url.isEmpty()) {
            descriptionTextView.setText(createFormatedString(item.subText + " " + item.buttonText, item.subText, mContext.getResources().getColor(R.color.promo_banner_subtext)));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                }
            });
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Values under 1 let the neighbouring page show beside the current one; 0.8 leaves 20% of
        // the width for it.
        return (float) 0.8;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Works the same way as ExtraInfoAdapter's createFormattedString: the color runs from the
     * length of rawText to the end, so rawText must be a prefix of str. For subText "Earn" and
     * buttonText "Go", the span covers " Go", characters 4 to 7.
     */
    public SpannableString createFormatedString(String str, String rawText, int color) {

        int rawLength = rawText.length();
        SpannableString ss = new SpannableString(str);

        ss.setSpan(new ForegroundColorSpan(color), rawLength, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return ss;
    }
}
