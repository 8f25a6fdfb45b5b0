/*
 * Builds a collapsible list of manual sections. For each entry in manualSections, onCreate
 * inflates a row into sectionList and inflates the section's content into it. It then measures the
 * content group's natural height, stores it on the ManualSection and collapses the group to height
 * 0. The title group of each row gets a ClickDispatcher that carries its section.
 * setSectionExpanded uses the view and height saved during onCreate: it swaps the plus/minus icon
 * and animates the group height through CONTENT_HEIGHT_PROPERTY.
 */
package com.dorrotia.controlapp;

import app.listeners2.ClickDispatcher;
import app.tasks.BaseActivity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class UserManualActivity extends BaseActivity {
    /**
     * Array order is the on-screen order of the rows. sectionView and contentHeight stay unset
     * until onCreate has processed an entry, so setSectionExpanded must not run on a section
     * before then.
     */
    public final ManualSection[] manualSections = {
            new ManualSection(R.string.manual_section_buttons, R.layout.manual_buttons),
            new ManualSection(R.string.manual_section_earplugs, R.layout.manual_earplugs),
            new ManualSection(R.string.manual_section_initial, R.layout.manual_initial),
            new ManualSection(R.string.manual_section_connect, R.layout.manual_connect),
            new ManualSection(R.string.manual_section_power, R.layout.manual_power),
            new ManualSection(R.string.manual_section_basics, R.layout.manual_basics),
            new ManualSection(R.string.manual_section_surround, R.layout.manual_surround),
            new ManualSection(R.string.manual_section_modes, R.layout.manual_modes),
            new ManualSection(R.string.manual_section_sidetone, R.layout.manual_sidetone),
            new ManualSection(R.string.manual_section_new, R.layout.manual_new),
            new ManualSection(R.string.manual_section_status, R.layout.manual_status),
            new ManualSection(R.string.manual_section_problems, R.layout.manual_problems),
            new ManualSection(R.string.manual_section_specs, R.layout.manual_specs)
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);

        final LinearLayout sectionList = findViewById(R.id.sectionList);
        final LayoutInflater inflater = LayoutInflater.from(this);
        for (ManualSection section : manualSections) {
            // attachToRoot is false, so the row gets layout params generated by sectionList
            // without being attached; it is added explicitly on the next line.
            ViewGroup sectionView = (ViewGroup) inflater.inflate(R.layout.item_manual_section, sectionList, false);
            sectionList.addView(sectionView);
            // Stored so that the static setSectionExpanded can later find this row's icon and
            // content group.
            section.sectionView = sectionView;

            // Inflate section content
            ViewGroup contentContainer = sectionView.findViewById(R.id.contentContainer);
            View content = inflater.inflate(section.layoutRes, contentContainer, false);
            // A spec of 0 is MeasureSpec UNSPECIFIED with size 0, so the detached content reports
            // its natural height without any limit from a parent.
            content.measure(0, 0);
            final int contentViewHeight = content.getMeasuredHeight();
            contentContainer.addView(content);

            // Calculate and collapse group height
            ConstraintLayout constraintLayout = sectionView.findViewById(R.id.contentGroup);
            // Measured after the content was added, so this height covers the content plus
            // anything else the group holds; it is the target height when expanding.
            constraintLayout.measure(0, 0);
            section.contentHeight = constraintLayout.getMeasuredHeight();

            // Fixes the content's height at its measured value, so that squeezing the group during
            // the animation does not change the content's own height.
            content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, contentViewHeight));
            ConstraintSet constraintSet = new ConstraintSet();
            // The group's current constraints are copied and then applied back to it, with no
            // changes in between.
            constraintSet.clone(constraintLayout);
            constraintSet.applyTo(constraintLayout);
            // Every row starts collapsed with a height of 0, which matches the default expanded
            // value of false in ManualSection.
            constraintLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

            // Setup title
            ((TextView)sectionView.findViewById(R.id.titleTextView)).setText(section.titleRes);

            // Only the title group takes clicks; the listener is built with this activity, 0 and
            // this section.
            sectionView.findViewById(R.id.titleGroup).setOnClickListener(new ClickDispatcher(this, 0, section));
        }
    }

    /**
     * ofInt with one target value reads its start value through CONTENT_HEIGHT_PROPERTY.get. If
     * contentHeight is 480, expanding animates 0→480 over 250 ms, and collapsing animates from the
     * current height back to 0. setAutoCancel cancels a running animator on the same group and
     * property, so a quick second tap reverses from the current height. expanded is updated at
     * once, not when the animation ends.
     */
    public static void setSectionExpanded(ManualSection section, boolean expanded) {
        ImageView expandImageView = section.sectionView.findViewById(R.id.expandImageView);
        expandImageView.setImageResource(expanded ? R.drawable.ic_minus : R.drawable.ic_plus);
        ConstraintLayout contentGroup = section.sectionView.findViewById(R.id.contentGroup);
        ObjectAnimator animator = ObjectAnimator.ofInt(contentGroup, CONTENT_HEIGHT_PROPERTY, expanded ? section.contentHeight : 0);
        animator.setDuration(250);
        animator.setAutoCancel(true);
        animator.start();
        section.expanded = expanded;
    }

    public void onGoBack(View v) {
        finish();
    }

    /**
     * Exposes a group's layout-params height as an int so that ObjectAnimator can set it on each
     * frame.
     */
    public static final Property CONTENT_HEIGHT_PROPERTY = new Property(Integer.class, "content_height") {
        @Override
        public final Object get(Object object) {
            ViewGroup.LayoutParams params = ((ConstraintLayout) object).getLayoutParams();
            // This is the height in the layout params, not the measured one: 0 while collapsed, or
            // the last value the animation wrote.
            return params.height;
        }

        @Override
        public final void set(Object object, Object value) {
            ConstraintLayout constraintLayout = (ConstraintLayout) object;
            int heightValue = (Integer) value;
            // Each frame replaces the params with new LinearLayout params, keeping the width at
            // MATCH_PARENT. setLayoutParams requests a new layout pass.
            constraintLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightValue));
        }
    };

    /**
     * titleRes and layoutRes are fixed per entry; expanded, contentHeight and sectionView hold
     * runtime state filled in by the activity.
     */
    public static final class ManualSection {
        public final int titleRes;
        public final int layoutRes;
        public boolean expanded;
        public int contentHeight;

        public ViewGroup sectionView;

        public ManualSection(int titleRes, int layoutRes) {
            this.titleRes = titleRes;
            this.layoutRes = layoutRes;
        }
    }
}
