/*
 * Home screen fragment with five image buttons (price, buy, sell, favorite, rss) that pass each
 * press to the hosting activity. onAttach casts the activity to OnHomeFragmentInteractionListener
 * and throws if it does not implement it. onCreateView wires each button to the matching listener
 * method, and onDetach clears the reference. The fragment keeps no other state; every action is
 * carried out by the activity.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallerio.gongpingjia.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HomeFragment.OnHomeFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class HomeFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach; each click handler checks it for null, so a press
     * after detaching does nothing.
     */
    private OnHomeFragmentInteractionListener mListener;

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     * The parameters are not used.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        // The bundle is empty, so the fragment is built the same way when it is recreated from
        // saved state.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ImageView priceBtn = (ImageView) view.findViewById(R.id.home_price_btn);
        ImageView buyBtn = (ImageView) view.findViewById(R.id.home_buy_btn);
        ImageView sellBtn = (ImageView) view.findViewById(R.id.home_sell_btn);
        ImageView favoriteBtn = (ImageView) view.findViewById(R.id.home_favorite_btn);
        ImageView rssBtn = (ImageView) view.findViewById(R.id.home_rss_btn);

        priceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each button calls exactly one listener method, the one named after it.
                if (mListener != null) {
                    mListener.onHomePricePressed();
                }
            }
        });
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onHomeBuyPressed();
                }
            }
        });
        sellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onHomeSellPressed();
                }
            }
        });
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onHomeFavoritePressed();
                }
            }
        });
        rssBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onHomeRssPressed();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws ClassCastException if the host lacks the interface; it is rethrown
            // with the activity's text, so attaching to a wrong host fails at once.
            mListener = (OnHomeFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the detached activity and turns
        // later presses into no-ops.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the presses of the home buttons.
     */
    public interface OnHomeFragmentInteractionListener {
        /**
         * Each method is called on the main thread from the matching button's click handler set up
         * in onCreateView.
         */
        public void onHomeBuyPressed();
        public void onHomeSellPressed();
        public void onHomePricePressed();
        public void onHomeFavoritePressed();
        public void onHomeRssPressed();
    }

}
