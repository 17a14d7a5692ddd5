/*
 * Shows banner entries as tappable text rows, each ending in a colored "Learn More". Entries
 * flagged as gold ads get an "AD: " prefix and have their url replaced with a link built from
 * remote config plus referrer parameters. A tap either opens the url at once or, when the entry
 * carries a dialog, first asks the user to confirm. Each url opened this way is logged to Firebase
 * Analytics as ad_clicked with the entry id.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.BannerResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;

import java.util.List;

public class ExtraInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<BannerResponse.BannerEntry> list;
    Context context;
    private BriririaApplication application;

    public ExtraInfoAdapter(Context context, List<BannerResponse.BannerEntry> list) {
        this.context = context;
        this.list = list;
        // The cast assumes the app's Application class is BriririaApplication, which supplies the
        // remote config used for gold ads.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.row_extra_info_card, parent, false);
        return new ExtraInfoCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        ExtraInfoCardViewHolder extraInfoCardViewHolder = (ExtraInfoCardViewHolder) holder;
        final BannerResponse.BannerEntry banner = list.get(position);

        String text = banner.text;
        // The url is written back into the entry itself, so the list keeps the rebuilt link after
        // binding. The new url is the remote link, then "?", then the referrer params for the
        // banner source.
        if (banner.isBriririaGoldAd) {
            text = "AD: " + banner.text;
            banner.url = application.remoteConfig.briririaGoldLink + "?" + Functions.getReferrerParams("banner");
        }

        // Two spaces separate the text from "Learn More". The span starts at the length of text,
        // so both the spaces and the label take the subtext color.
        extraInfoCardViewHolder.contentTextView.setText(createFormattedString(text + "  " + "Learn More", text, context.getResources().getColor(R.color.promo_banner_subtext)));

        extraInfoCardViewHolder.contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Any exception from the tap, including a url that no app can open, is caught and
                // ignored, so the tap does nothing more and no click is logged.
                try {
                    // With no dialog, the tap opens the url directly and logs the click.
                    if (banner.dialog == null) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("ad_id", banner.id);
                        firebaseAnalytics.logEvent("ad_clicked", bundle);
                    } else {
                        // The dialog's text and button labels come from the entry. Only the
                        // confirm button opens the url and logs the click; cancel just dismisses.
                        new CustomDialog(context, CustomDialog.NORMAL_TYPE)
                                .setContentText(banner.dialog.text)
                                .setConfirmButton(banner.dialog.okText, new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.dismiss();
                                        // Needs its own catch because this runs later, outside the
                                        // outer try. If opening fails, the dialog is already
                                        // dismissed and nothing is logged.
                                        try {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
                                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ad_id", banner.id);
                                            firebaseAnalytics.logEvent("ad_clicked", bundle);
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .setCancelButton(banner.dialog.cancelText, new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ExtraInfoCardViewHolder extends RecyclerView.ViewHolder {

        TextView contentTextView;

        public ExtraInfoCardViewHolder(View view) {
            super(view);
            contentTextView = view.findViewById(R.id.contentTextView);

        }
    }

    /**
     * Colors from the length of rawText to the end of str, so rawText must be a prefix of str.
     * Example: rawText "Win" (3 characters) and str "Win  Learn More" (15 characters) color
     * characters 3 to 15. SPAN_EXCLUSIVE_INCLUSIVE lets text appended at the end take the color,
     * but not text inserted at the span's start.
     */
    public SpannableString createFormattedString(String str, String rawText, int color) {

        int rawLength = rawText.length();

        SpannableString ss = new SpannableString(str);

        ss.setSpan(new ForegroundColorSpan(color), rawLength, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return ss;
    }
}
