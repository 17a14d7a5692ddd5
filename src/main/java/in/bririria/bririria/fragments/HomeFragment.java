/*
 * Shows a vertical list whose first row is the banner list and whose later rows are tournaments
 * fetched from the server. Banners are requested once, when the activity is created. Tournaments
 * are requested by a Timer that starts on resume, stops on pause and fires every 30 seconds. Each
 * successful tournament answer is merged into tournamentArrayList by conformTournament.
 * populateTournaments then sorts that list, rebuilds combinedArrayList and notifies the adapter,
 * which reads combinedArrayList directly. A sign-in-required answer to either request restarts the
 * app through Functions.restartApp.
 */
package in.bririria.bririria.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.TournamentAdapter;
import in.bririria.bririria.data.models.NetworkClasses.BannerResponse;
import in.bririria.bririria.data.models.NetworkClasses.TournamentLobbyResponse;
import in.bririria.bririria.data.models.NetworkClasses.TournamentMin;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.BriririaClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment {

    BriririaApplication application;
    RecyclerView tournamentRecyclerView;
    TextView tournamentStartInfoTextView;
    /**
     * Tournaments kept between polls; conformTournament updates this same list object in place, so
     * it holds the merged state of all answers so far.
     */
    ArrayList<TournamentMin> tournamentArrayList = new ArrayList<>();
    ArrayList<BannerResponse.BannerEntry> bannersArrayList = new ArrayList<>();

    TournamentAdapter tournamentAdapter;
    /**
     * Backing list handed to TournamentAdapter. Index 0 holds bannersArrayList as a single
     * element, and the rest are TournamentMin rows. It must be changed in place, because the
     * adapter keeps this reference.
     */
    ArrayList<Object> combinedArrayList = new ArrayList<>();

    /**
     * Non-null only between onResume and onPause; onPause sets it back to null so the next
     * onResume knows to create a new one.
     */
    Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_home, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tournamentRecyclerView = view.findViewById(R.id.tournamentsRecyclerView);
        tournamentStartInfoTextView = view.findViewById(R.id.tournamentStartInfoTextView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup runs only on a fresh creation; with saved state, neither the adapter nor the
        // banner request is created here.
        if(savedInstanceState == null) {

            application = (BriririaApplication) getContext().getApplicationContext();

            // Setup Recycler View
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            tournamentRecyclerView.setHasFixedSize(true);
            tournamentRecyclerView.setLayoutManager(linearLayoutManager);
            tournamentAdapter = new TournamentAdapter(combinedArrayList, this);
            tournamentRecyclerView.setAdapter(tournamentAdapter);

            // Banners are loaded only here; tournaments come from the timer started in onResume.
            getBannerDetails();
        }

    }

    /**
     * Fetches banners with an authenticated GET. On success it replaces bannersArrayList and calls
     * populateTournaments, so banners can appear before any tournament answer. If the server
     * reports failure, its error text is shown; a parsing exception shows a generic toast. Other
     * error codes get no response at all.
     */
    private void getBannerDetails() {

        application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.BANNERS_URL, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {

                if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(getActivity());
                }
                else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                    try {

                        BannerResponse bannerResponse = (new Gson()).fromJson(response.response, BannerResponse.class);

                        if (bannerResponse.isSuccess()) {

                            // The answer holds every banner, so it replaces any kept from an
                            // earlier fetch.
                            bannersArrayList.clear();
                            for (BannerResponse.BannerEntry bannerEntry : bannerResponse.getBanners()) {
                                bannersArrayList.add(bannerEntry);
                            }

                            populateTournaments();


                        } else {
                            Toast.makeText(getActivity(), bannerResponse.getError(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch(Exception e) {
                        Toast.makeText(application, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                    }


                }


            }
        }).start();
    }


    /**
     * Called from the Timer's thread every 30 seconds. Builds the lobby URL by formatting the
     * user's language preference into TOURNAMENT_LOBBY_URL, then merges and redisplays on success.
     * An answer whose isSuccess is false is dropped without a message, unlike in the banner
     * request.
     */
    public void getTournamentsDetails() {


        String url = String.format(ApiEndpoints.TOURNAMENT_LOBBY_URL, application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {

                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(getActivity());
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                    try {

                        TournamentLobbyResponse tournamentResponse = (new Gson()).fromJson(response.response, TournamentLobbyResponse.class);

                        if (tournamentResponse.isSuccess()) {

                            conformTournament(tournamentResponse.getTournaments());
                            populateTournaments();

                        }

                    } catch (Exception e) {
                        Toast.makeText(application, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                    }

                }
            }



        }).start();

    }

    /**
     * Makes tournamentArrayList match the incoming list by mtid without replacing the list object.
     * Entries whose mtid is absent are removed, matching ones are swapped for the new object, and
     * new ones are appended. Example: kept mtids [5,7,9] and incoming [7,11]. Indices 2 and 0 are
     * removed, leaving [7]; 7 is replaced and 11 appended, giving [7,11]. Final order is set later
     * by populateTournaments.
     */
    private void conformTournament(ArrayList<TournamentMin> tournamentMinArrayList) {

        boolean exists = false;

        //remove absent tournament

        ArrayList<Integer> toBeRemoved = new ArrayList<>();

        // Scanning from the end fills toBeRemoved in descending index order, so each removal never
        // shifts an index still waiting to be removed.
        for( int a=tournamentArrayList.size()-1; a>=0; a-- ){

            Long tmpMtid = tournamentArrayList.get(a).getMtid();

            for( TournamentMin tournamentMin : tournamentMinArrayList ){

                if( tournamentMin.getMtid().equals(tmpMtid) )
                    exists = true;

            }

            if(!exists)
                toBeRemoved.add(a);

            exists = false;

        }

        for( Integer tmpAtIndex : toBeRemoved ){
            // intValue() selects remove(int); passing the Integer itself would call remove(Object)
            // and search for an equal element instead.
            tournamentArrayList.remove(tmpAtIndex.intValue());
        }



        // update the existing tournament

        for( TournamentMin tmpTournamentMin : tournamentMinArrayList ){

            exists = false;

            for( int a=0; a < tournamentArrayList.size(); a++ ) {

                if (tournamentArrayList.get(a).getMtid().equals(tmpTournamentMin.getMtid())) {
                    tournamentArrayList.set(a, tmpTournamentMin);    // replacing
                    exists = true;
                    break;
                }

            }

            if(!exists){
                tournamentArrayList.add(tmpTournamentMin);
            }

        }

    }

    /**
     * Orders upcoming tournaments first, soonest first, then started ones, most recent first. It
     * sorts everything by start time descending, which places every future start before every past
     * one. It then counts the future ones and re-sorts only that prefix ascending. With now 100
     * and starts [50,150,120,80], descending gives [150,120,80,50]. Two are upcoming, so the
     * prefix becomes [120,150] and the result is [120,150,80,50].
     */
    public void populateTournaments() {

        // set the padding to scrolling to bottom of last item of RecyclerView
        if (bannersArrayList.size() > 0)
            tournamentRecyclerView.setPadding(0,0,0,  Functions.DptoPx(application, 40));

        // sorting tournaments
        Collections.sort(tournamentArrayList, new Comparator<TournamentMin>() {
            @Override
            public int compare(TournamentMin o1, TournamentMin o2) {
                return o2.getStartTimeWithOffset().compareTo(o1.getStartTimeWithOffset());
            }
        });

        int numUpcoming = 0;
        for (TournamentMin tmpTournamentMin : tournamentArrayList) {
            if (tmpTournamentMin.getStartTimeWithOffset() > BriririaClock.getCurrentTimestamp()) {
                numUpcoming += 1;
            }
        }

        // upcoming tournaments stay on top, soonest first
        Collections.sort(tournamentArrayList.subList(0, numUpcoming), new Comparator<TournamentMin>() {
            @Override
            public int compare(TournamentMin o1, TournamentMin o2) {
                return o1.getStartTimeWithOffset().compareTo(o2.getStartTimeWithOffset());
            }
        });


        // populate the combined list
        combinedArrayList.clear();
        // add banner details at top
        combinedArrayList.add(0, bannersArrayList);

        // Tournaments follow the banner element at index 0, which is added even when there are no
        // banners.
        for (int i = 0; i < tournamentArrayList.size(); i++) {
            combinedArrayList.add(tournamentArrayList.get(i));
        }

        // A full refresh is used because the whole list was rebuilt.
        tournamentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(timer != null) {
            // Cancelling stops the 30-second polling while the fragment is paused.
            timer.purge();
            timer.cancel();
            timer = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if(timer == null) {
            timer = new Timer();
            // A zero delay fetches tournaments at once on each resume, then every 30000 ms after
            // that.
            timer.scheduleAtFixedRate(new TournamentsSyncTask(), 0, 30000);
        }

        // Each resume starts with clickDisabled false, whatever it was set to before the pause.
        tournamentAdapter.clickDisabled = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs on the Timer's own background thread and only starts the request; the answer is handled
     * later by the request's listener.
     */
    private class TournamentsSyncTask extends TimerTask {

        @Override
        public void run() {
                getTournamentsDetails();
        }

    }

}
