/*
 * Shows a mixed list in which each TournamentMin becomes a tournament card (view type 0) and every
 * other item is cast to a List and shown as a horizontal inner list through ExtraInfoAdapter (view
 * type 1). A card's state follows the clock, checked against the offset start time, the start time
 * plus 3000 ms and the end time. The states are registrations open with a live countdown, a brief
 * blank window, expired, and relive open. Moving on relies on the countdown's end listener or a
 * CountDownTimer kept in the holder. Both call notifyDataSetChanged so every row rebinds and picks
 * its state again. A shared clickDisabled flag lets a tap open details only while it is false.
 */
package in.bririria.bririria.adapters;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.data.models.NetworkClasses.TournamentMin;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaClock;
import in.bririria.bririria.util.countdownview.CountdownView;
import in.bririria.bririria.util.countdownview.DynamicConfig;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.ArrayList;
import java.util.List;

public class TournamentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String TAG = TournamentAdapter.class.getSimpleName();
    /**
     * Holds TournamentMin items and List items side by side; getItemViewType tells them apart.
     */
    private ArrayList<Object> tournaments;
    private Fragment fragment;
    private BriririaApplication application;

    /**
     * Public, so code outside the adapter can read or clear it; the click listeners here only ever
     * set it to true.
     */
    public boolean clickDisabled = false;

    public TournamentAdapter(ArrayList<Object> myDataSet, Fragment fragment) {
        tournaments = myDataSet;
        this.fragment = fragment;
        // The fragment must already be attached, since its context is read here.
        application = (BriririaApplication) fragment.getContext().getApplicationContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType, which returns only 0 or 1; the default branch falls
        // back to a card.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tournament, parent, false);
                holder = new TournamentViewHolder(v);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_extra_info, parent, false);
                holder = new ExtraInfoViewHolder(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tournament, parent, false);
                holder = new TournamentViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case 0:
                configureTournamentViewHolder((TournamentViewHolder) holder, position);
                break;

            case 1:
                configureExtraInfoViewHolder((ExtraInfoViewHolder) holder, position);
                break;
            default:
                configureTournamentViewHolder((TournamentViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a TournamentMin is type 1 and is later cast to List, so any other
        // item class fails with ClassCastException at bind time.
        if (tournaments.get(position) instanceof TournamentMin) {
            return 0;
        } else {
            return 1;
        }
    }

    private void configureExtraInfoViewHolder(ExtraInfoViewHolder holder, int position) {
        // An empty list on a holder with no adapter yet leaves the inner list blank; it gets its
        // adapter on a later bind once the list has items.
        List list = (List) tournaments.get(position);
        // Only the first bind of a holder with banners creates the inner adapter. Later binds keep
        // that adapter and show what its list holds now.
        if (holder.extraInfoRecyclerView.getAdapter() == null && !list.isEmpty()) {
            LinearLayoutManager manager = new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.extraInfoRecyclerView.setLayoutManager(manager);
            ExtraInfoAdapter adapter = new ExtraInfoAdapter(fragment.getContext(), list);
            holder.extraInfoRecyclerView.setAdapter(adapter);
        } else if (holder.extraInfoRecyclerView.getAdapter() != null) {
            holder.extraInfoRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void configureTournamentViewHolder(TournamentViewHolder holder, int position) {
        final TournamentMin tournament = (TournamentMin) tournaments.get(position);
        // A holder keeps one phase timer: the one of its previous bind is cancelled.
        if (holder.phaseTimer != null) holder.phaseTimer.cancel();
        int entryFee = tournament.getEntryFee();
        long endTime, startTime, now;

        endTime = tournament.getEndTime();
        // Registration and the countdown use the start time with offset, while the later state
        // bounds use the plain start time plus 3000 ms and the end time.
        startTime = tournament.getStartTimeWithOffset();
        // One clock reading serves every comparison below, so the chosen state and the countdown
        // length agree.
        now = BriririaClock.getCurrentTimestamp();

        String time = Functions.getDateTime(startTime);
        String dayMonth = Functions.getDateAmPm(startTime);
        // A fee of 0 or less shows FREE.
        String fee = entryFee > 0 ? Functions.CoinsToRupeeString(entryFee) : "FREE";

        SpannableString timeString = new SpannableString(time + dayMonth);
        // Characters at index 5 and 6 of the joined text are drawn at 80% size; a joined text
        // shorter than 7 characters would make setSpan throw IndexOutOfBoundsException.
        timeString.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0);
        holder.timeTextView.setText(timeString);

        holder.nameTextView.setText(tournament.getName());
        holder.feeTextView.setText(fee);

        // The states are tested in order and each test assumes the earlier ones failed. A start
        // two hours ahead, for example, lands here with a 7,200,000 ms countdown shown as hours
        // and minutes.
        if (now <= startTime) {
            holder.infoTextView.setText("REGISTRATIONS OPEN");
            setColor(holder.infoRelativeLayout, holder.entryLayout,
                    fragment.getContext().getResources().getColor(R.color.active_tournament_card_border),
                    fragment.getContext().getResources().getColor(R.color.active_tournament_card_shadow));

            // When the countdown ends it triggers a rebind, which then finds now past the start
            // and moves the card on.
            showCountdownView(holder, startTime - now);

        } else if (now > startTime && now <= tournament.getStartTime() + 3000) {
            // Between the offset start and 3000 ms after the plain start, the card has no label,
            // gray colors and no countdown.
            holder.infoTextView.setText("");
            setColor(holder.infoRelativeLayout, holder.entryLayout,
                    fragment.getContext().getResources().getColor(R.color.expired_tournament_card_border),
                    fragment.getContext().getResources().getColor(R.color.expired_tournament_card_shadow));
            hideCountdownView(holder);

            // Fires when the 3-second window ends and rebinds the whole list, moving the row to
            // EXPIRED. Each bind in this phase replaces the holder's timer. onTick does nothing.
            holder.phaseTimer = new CountDownTimer(tournament.getStartTime() + 3000 - now, endTime - now) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "onFinish: " + e);
                    }
                }
            }.start();
        } else if (now > tournament.getStartTime() + 3000 && now <= endTime) {
            // Expired lasts until the end time; the timer below fires then, so the rebind shows
            // relive open.
            holder.infoTextView.setText("EXPIRED");
            setColor(holder.infoRelativeLayout, holder.entryLayout,
                    fragment.getContext().getResources().getColor(R.color.expired_tournament_card_border),
                    fragment.getContext().getResources().getColor(R.color.expired_tournament_card_shadow));
            showCountdownView(holder, startTime - now);
            hideCountdownView(holder);

            holder.phaseTimer = new CountDownTimer(endTime - now, endTime - now) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "onFinish: " + e);
                    }
                }
            }.start();
        } else {
            // Relive open is the last state, so no timer is started for it.
            holder.infoTextView.setText("RELIVE OPEN");
            setColor(holder.infoRelativeLayout, holder.entryLayout,
                    fragment.getContext().getResources().getColor(R.color.relive_tournament_card_border),
                    fragment.getContext().getResources().getColor(R.color.relive_tournament_card_shadow));
            hideCountdownView(holder);
        }

        // A new listener on each bind captures this position's tournament, so a recycled holder
        // opens the tournament it shows now.
        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickDisabled) {
                    // Opens TournamentDetailsActivity with the tournament's mtid under the key
                    // "tournamentId", then sets the flag, which blocks taps on every card.
                    Intent intent = new Intent(fragment.getActivity(), TournamentDetailsActivity.class);
                    intent.putExtra("tournamentId", tournament.getMtid());
                    fragment.getContext().startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        String numRegistrations = String.valueOf(tournament.getNumRegistrations());

        // A negative maximum means no cap: 12 registrations show as "12", and with a cap of 50 as
        // "12/50".
        if (tournament.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(numRegistrations);
        } else {
            String numRegistrationsMax = numRegistrations + "/" + String.valueOf(tournament.getMaxParticipants());
            holder.registrationsTextView.setText(numRegistrationsMax);
        }

        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(tournament.getPotSize()));

        // The tags view is shown only when there is at least one tag; otherwise it is removed from
        // the layout.
        if (tournament.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(fragment.getContext(),
                    tournament.getTags(), 2, 2));
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
        }

        // The topic's string fills the icon URL template, and the default icon stands in while
        // loading and on error.
        if (tournament.getTopic() != null) {
            String imageLink = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL,
                    tournament.getTopic().toString());

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);
            // Loading with the application context ties the request to the application rather than
            // to the fragment's lifecycle.
            Glide.with(application)
                    .setDefaultRequestOptions(options)
                    .load(imageLink)
                    .into(holder.categoryImageView);
        } else {
            // Set explicitly so a recycled view does not keep the previous tournament's icon, and
            // a load still pending for that tournament is cleared first.
            Glide.with(application).clear(holder.categoryImageView);
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }
    }

    /**
     * Clears the end listener set by showCountdownView, so the hidden view no longer rebinds the
     * list when it ends.
     */
    private void hideCountdownView(TournamentViewHolder holder) {
        holder.timerRelativeLayout.setVisibility(View.GONE);
        holder.countdownView.setOnCountdownEndListener(null);
    }

    /**
     * The display format is set before starting so it fits the length; the end listener, set last,
     * asks every row to rebind.
     */
    private void showCountdownView(TournamentViewHolder holder, long millisInFuture) {
        configureCountDown(holder.countdownView, millisInFuture);
        holder.timerRelativeLayout.setVisibility(View.VISIBLE);
        holder.countdownView.start(millisInFuture);
        holder.countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Picks the countdown's units from the remaining milliseconds. Over a day it shows days and
     * hours, so 90,000,000 ms reads 1d 1h. Between an hour and a day it shows hours and minutes,
     * so 5,400,000 ms reads 1h 30m, and under an hour minutes and seconds. A diff of exactly
     * 86,400,000 or 3,600,000 matches no branch and keeps the view's previous format.
     */
    public void configureCountDown(CountdownView countdownView, long diff) {
        if (diff > 86400000) {
            countdownView.customTimeShow(true, true, false, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixDay("d")
                    .setSuffixHour("h")
                    .setShowDay(true)
                    .setShowHour(true)
                    .build();
            countdownView.dynamicShow(dynamicConfig);

        } else if (diff < 86400000 && diff > 3600000) {
            countdownView.customTimeShow(false, true, true, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixHour("h")
                    .setSuffixMinute("m")
                    .setShowHour(true)
                    .setShowMinute(true)
                    .build();
            countdownView.dynamicShow(dynamicConfig);
        } else if (diff < 3600000) {
            countdownView.customTimeShow(false, false, true, true, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixMinute("m")
                    .setSuffixSecond("s")
                    .setShowMinute(true)
                    .setShowSecond(true)
                    .build();
            countdownView.dynamicShow(dynamicConfig);
        }
    }

    /**
     * The info layout uses borderColor for its first two colors and shadowColor for its shadow.
     * The entry layout uses shadowColor for all three.
     */
    public void setColor(BorderedLayout infoRelativeLayout, BorderedLayout entryLayout, int borderColor, int shadowColor) {
        infoRelativeLayout.setLayoutColors(borderColor, borderColor, shadowColor);
        entryLayout.setLayoutColors(shadowColor, shadowColor, shadowColor);
    }

    /**
     * Card holder; besides its views it keeps the phase timer started by its latest bind.
     */
    class TournamentViewHolder extends RecyclerView.ViewHolder {
        TextView timeTextView, feeTextView, infoTextView, nameTextView,
                registrationsTextView, prizePoolTextView, tagsTextView;
        ImageView categoryImageView;
        RelativeLayout timerRelativeLayout;
        BorderedLayout infoRelativeLayout, entryLayout;
        FrameLayout rootFrameLayout;
        CountdownView countdownView;
        /**
         * Null until a bind in the blank or expired state starts a timer, which the holder's next
         * bind cancels.
         */
        CountDownTimer phaseTimer;

        TournamentViewHolder(View itemView) {
            super(itemView);

            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            feeTextView = (TextView) itemView.findViewById(R.id.feeTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            countdownView = (CountdownView) itemView.findViewById(R.id.countdownView);
            infoTextView = (TextView) itemView.findViewById(R.id.infoTextView);
            nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
            infoRelativeLayout = (BorderedLayout) itemView.findViewById(R.id.infoRelativeLayout);
            timerRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.timerRelativeLayout);
            rootFrameLayout = (FrameLayout) itemView.findViewById(R.id.rootFrameLayout);
            entryLayout = (BorderedLayout) itemView.findViewById(R.id.entryLayout);
            registrationsTextView = (TextView) itemView.findViewById(R.id.registrationsTextView);
            prizePoolTextView = (TextView) itemView.findViewById(R.id.prizePoolTextView);
            tagsTextView = (TextView) itemView.findViewById(R.id.tagsTextView);
            categoryImageView = (ImageView) itemView.findViewById(R.id.categoryImageView);
        }
    }

    /**
     * Holds the inner list of a type 1 row; the adapter set on it stays across binds.
     */
    class ExtraInfoViewHolder extends RecyclerView.ViewHolder {
        RecyclerView extraInfoRecyclerView;

        ExtraInfoViewHolder(View itemView) {
            super(itemView);
            extraInfoRecyclerView = (RecyclerView) itemView.findViewById(R.id.extraInfoRecyclerView);
        }
    }
}
