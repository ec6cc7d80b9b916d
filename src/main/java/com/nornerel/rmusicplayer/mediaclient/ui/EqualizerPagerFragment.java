/*
 * Builds a two-page ViewPager in code. Its adapter creates NowPlayingFragment for position 0 and
 * EqualizerFragment for position 1. setPagingEnabled flips a flag that the pager checks on every
 * touch. It must be called only after onCreateView, since pager is null until then.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nornerel.rmusicplayer.R;

import app.equalizer.ui.EqualizerFragment;

/**
 * NowPlayingActivity's pages: now playing, then the equalizer. Swiping between them can be
 * turned off, e.g. while the equalizer saves a profile.
 */
public class EqualizerPagerFragment extends Fragment {

    private PagingViewPager pager;

    public void setPagingEnabled(boolean enabled) {
        pager.pagingEnabled = enabled;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new PagingViewPager(inflater.getContext());
        // FragmentPagerAdapter names its page fragments after the container's id, so the pager
        // needs an id to find them again after recreation.
        pager.setId(R.id.equalizer_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new NowPlayingFragment() : new EqualizerFragment();
            }

            @Override
            public int getCount() {
                // Must match the two cases that getItem handles.
                return 2;
            }
        });
        return pager;
    }

    /** A ViewPager whose swipes can be turned off. */
    static class PagingViewPager extends ViewPager {
        boolean pagingEnabled = true;

        PagingViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // While paging is off, the pager neither takes touches away from the page's own views
            // nor handles swipes itself, so both methods check the flag.
            return pagingEnabled && super.onInterceptTouchEvent(event);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return pagingEnabled && super.onTouchEvent(event);
        }
    }
}
