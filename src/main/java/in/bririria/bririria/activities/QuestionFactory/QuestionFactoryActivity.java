/*
 * Shows the question factory hub: four cards that open either the topic picker for writing a new
 * question or the question list filtered to rejected, accepted or pending, above a swipeable pager
 * of banners fetched from the server. onCreate builds the views, creates the pager adapter on the
 * empty bannersArrayList and wires the card listeners, then calls getBannerDetails. That method
 * appends the fetched banners to the same list and tells the adapter to refresh. The pager
 * therefore starts with no pages and fills only once the banner request succeeds.
 */
package in.bririria.bririria.activities.QuestionFactory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.QuestionFactoryPagerAdapter;
import in.bririria.bririria.data.models.NetworkClasses.BannerResponse;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;

public class QuestionFactoryActivity extends AppCompatActivity {

    /**
     * Cast from the application context so that the shared briririaAuth request helper can be
     * reached.
     */
    BriririaApplication application;
    ZInnerToolbar zInnerToolbar;
    QuestionFactoryPagerAdapter pagerAdapter;
    /**
     * Given to the pager adapter in onCreate and appended to by getBannerDetails before
     * notifyDataSetChanged is called; it is empty until a successful banner response.
     */
    ArrayList<BannerResponse.BannerEntry> bannersArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory);

        application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = (ZInnerToolbar) findViewById(R.id.ztoolbar);

        zInnerToolbar.setZInnerToolbar("Question Factory").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        RelativeLayout addQuestionLayout = (RelativeLayout) findViewById(R.id.addQuestionCardView);
        RelativeLayout rejectedQuestionLayout = (RelativeLayout) findViewById(R.id.rejectedQuestionCardView);
        RelativeLayout acceptedQuestionLayout = (RelativeLayout) findViewById(R.id.acceptedQuestionCardView);
        RelativeLayout pendingQuestionLayout = (RelativeLayout) findViewById(R.id.pendingQuestionCardView);
        ViewPager pager = (ViewPager) findViewById(R.id.extraViewPager);
        // The adapter is built while the list is still empty; the banner fetch at the end of
        // onCreate fills it later.
        pagerAdapter = new QuestionFactoryPagerAdapter(this,bannersArrayList);
        pager.setAdapter(pagerAdapter);
        // ViewPager.setPageMargin takes pixels, so this gap of 60 is not scaled by screen density.
        pager.setPageMargin(60);

        addQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactorySelectTopicActivity.class);
                startActivity(intent);
            }
        });

        rejectedQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three list cards differ only in this QuestionStatus extra; the list screen
                // appends it to its request as the status query parameter.
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus","rejected");
                startActivity(intent);
            }
        });

        acceptedQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus","accepted");
                startActivity(intent);
            }
        });

        pendingQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus","pending");
                startActivity(intent);
            }
        });
        // Called last so that the adapter and pager already exist when a banner response arrives
        // and updates them.
        getBannerDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow is handled like the back key; every other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends an authenticated GET for the banners. A sign-in-required result restarts the app. On
     * success each entry is appended and the pager is refreshed, and a server-reported failure
     * shows the server's error text as a long toast. Any other error code, and any exception while
     * parsing, leaves the pager as it was with no message.
     */
    private void getBannerDetails(){

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.QUESTION_FACTORY_BANNER_URL,null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {

                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                            Functions.restartApp(QuestionFactoryActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                            try {
                                BannerResponse responseObject = new Gson().fromJson(response.response, BannerResponse.class);
                                if (responseObject.isSuccess()) {

                                    // Entries are appended, never replaced, so a second call would
                                    // add the same banners again.
                                    for(BannerResponse.BannerEntry entry: responseObject.getBanners()){
                                        bannersArrayList.add(entry);
                                    }
                                    pagerAdapter.notifyDataSetChanged();
                                }
                                else {
                                    Toast.makeText(QuestionFactoryActivity.this, responseObject.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e){ }
                        }
                    }
                })
                .start();
    }
}
