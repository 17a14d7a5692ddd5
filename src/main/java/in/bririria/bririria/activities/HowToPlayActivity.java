/*
 * Shows a swipeable walkthrough of fixed tutorial images with a tab indicator, plus a Skip label
 * that closes the screen. The image list is filled before the adapter is built from it, and the
 * tab layout follows the pager's adapter once it is set.
 */
package in.bririria.bririria.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.adapters.HowToPagerAdapter;

import java.util.ArrayList;

public class HowToPlayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Drawable resource ids, in the order the pages appear.
     */
    private ArrayList<Integer> imageList = new ArrayList<>();
    private HowToPagerAdapter adapter;
    private ViewPager pager;
    private TextView skipTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
        addImages();
        pager = findViewById(R.id.pager);
        skipTextView = findViewById(R.id.skipTextView);
        skipTextView.setOnClickListener(this);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The true flag makes the tabs refresh when the adapter is set afterwards, so one tab
        // appears per image.
        tabLayout.setupWithViewPager(pager, true);
        adapter = new HowToPagerAdapter(this, imageList);
        pager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skipTextView) {
            finish();
        }
    }

    /**
     * Must run before the adapter is created in onCreate, since the adapter is given this list.
     */
    private void addImages() {
        imageList.add(R.drawable.howto_01);
        imageList.add(R.drawable.howto_02);
        imageList.add(R.drawable.howto_04);
        imageList.add(R.drawable.howto_05);
        imageList.add(R.drawable.howto_06);
        imageList.add(R.drawable.howto_07);
        imageList.add(R.drawable.howto_08);
    }
}
