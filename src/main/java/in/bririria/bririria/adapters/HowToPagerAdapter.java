/*
 * Pages through a list of image resource ids, one page per id. Each page is inflated from
 * item_how_to when the pager asks for it and removed when the pager destroys it.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.bririria.bririria.R;

import java.util.ArrayList;

public class HowToPagerAdapter extends PagerAdapter {

    private Context mContext;
    public ArrayList<Integer> list;

    public HowToPagerAdapter(Context context, ArrayList<Integer> list) {
        this.mContext = context;
        this.list = list;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_how_to, container, false);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(list.get(position));
        container.addView(layout);
        // The inflated layout itself is the page key, which is why isViewFromObject compares by
        // identity.
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added; the pager calls this for pages it no longer
        // keeps.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
