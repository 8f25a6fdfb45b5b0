/*
 * Builds a manual screen as a list of collapsible sections, each inflated from item_manual_section
 * and filled either from a layout resource or from a ConnectorLayout that a factory creates. The
 * "isHighLevel" extra picks one of two twelve-section lists; they differ in three factory-built
 * sections and in the specs layout. onCreate measures each section's content once, stores the
 * group's natural height, then collapses the group to height 0. setSectionExpanded animates the
 * group between 0 and that stored height through ContentHeightProperty, and taps on a section
 * title are handed to a ClickDispatcher built with that section.
 */
package com.dorrotia.controlapp.forge

import android.animation.ObjectAnimator
import android.os.Bundle
import android.util.Property
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.dorrotia.controlapp.R
import app.forge.ConnectorLayout
import app.listeners2.ClickDispatcher
import app.forge.ManualFooterProvider
import app.forge.ManualHeaderProvider
import app.forge.ManualPanelProvider
import app.forge.ManualSidebarProvider
import app.forge.ManualStatusProvider
import app.forge.ManualToolbarProvider

class ForgeManualActivity : AppCompatActivity() {

    /**
     * Content comes from contentFactory when it is given, otherwise from a plain ConnectorLayout;
     * view and groupHeight are filled in by onCreate before any expand or collapse.
     */
    class Section(
        val titleRes: Int,
        val layoutRes: Int?,
        val contentFactory: (() -> ConnectorLayout)?
    ) {
        /**
         * For sections whose content is just a layout resource, with no factory.
         */
        constructor(titleRes: Int, layoutRes: Int) :
                this(titleRes, layoutRes, null)

        lateinit var view: ViewGroup
        /**
         * Every section starts collapsed.
         */
        var expanded = false
        var groupHeight = 0
    }

    var highLevel: Boolean = true
    lateinit var sections: List<Section>

    // region Layout

    class ContentHeightProperty(type: Class<Int>) :
        Property<ConstraintLayout, Int>(type, "contentHeight") {
        override fun get(view: ConstraintLayout): Int {
            return view.layoutParams.height
        }
        // Replaces the layout params with new width-filling params of the given height, which
        // triggers a new layout on every animation step.
        override fun set(view: ConstraintLayout, height: Int) {
            view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
            )
        }
    }

    /**
     * The primitive int class matches the Int values the animator produces.
     */
    val contentHeightProperty = ContentHeightProperty(
        Int::class.javaPrimitiveType!!
    )

    fun setSectionExpanded(section: Section, expanded: Boolean) {
        val view = section.view
        val expandImageView = view.findViewById<ImageView>(R.id.expandImageView)
        expandImageView.setImageResource(if (expanded) R.drawable.ic_minus else R.drawable.ic_plus)
        // With a single end value, the animator reads its start height from the property getter,
        // so a group caught halfway animates on from its current height; for example, expanding a
        // group whose groupHeight is 480 animates 0 to 480 over 250 ms.
        ObjectAnimator.ofInt(
            view.findViewById<ConstraintLayout>(R.id.contentGroup),
            contentHeightProperty,
            if (expanded) section.groupHeight else 0
        ).apply {
            duration = 250
            // A new animation on the same group and property cancels a running one, so quick
            // repeated taps do not fight.
            setAutoCancel(true)
        }.start()
        section.expanded = expanded
    }

    // endregion

    // region Life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_manual)
        // Defaults to the high-level list when the extra is missing.
        highLevel = intent.getBooleanExtra("isHighLevel", highLevel)
        findViewById<View>(R.id.goBackButton).setOnClickListener {
            finish()
        }
        val sectionList = findViewById<LinearLayout>(R.id.sectionList)
        val layoutInflater = LayoutInflater.from(this)
        sections = if (highLevel) {
            listOf(
                Section(R.string.forge_manual_section_overview, R.layout.forge_manual_overview),
                Section(R.string.forge_manual_section_earplugs, R.layout.forge_manual_earplugs),
                Section(R.string.forge_manual_section_initial, null, ManualPanelProvider(this)),
                Section(R.string.forge_manual_section_connect, null, ManualHeaderProvider(this)),
                Section(R.string.forge_manual_section_basics, R.layout.forge_manual_basics),
                Section(R.string.forge_manual_section_settings, R.layout.forge_manual_settings),
                Section(R.string.forge_manual_section_timer, R.layout.forge_manual_timer),
                Section(R.string.forge_manual_section_new, R.layout.forge_manual_new),
                Section(R.string.forge_manual_section_multipoint, null, ManualFooterProvider(this)),
                Section(R.string.forge_manual_section_status, R.layout.forge_manual_status),
                Section(R.string.forge_manual_section_problems, R.layout.forge_manual_problems),
                Section(R.string.forge_manual_section_specs, R.layout.forge_manual_specs),
            )
        } else {
            listOf(
                Section(R.string.forge_manual_section_overview, R.layout.forge_manual_overview),
                Section(R.string.forge_manual_section_earplugs, R.layout.forge_manual_earplugs),
                Section(R.string.forge_manual_section_initial, null, ManualSidebarProvider(this)),
                Section(R.string.forge_manual_section_connect, null, ManualToolbarProvider(this)),
                Section(R.string.forge_manual_section_basics, R.layout.forge_manual_basics),
                Section(R.string.forge_manual_section_settings, R.layout.forge_manual_settings),
                Section(R.string.forge_manual_section_timer, R.layout.forge_manual_timer),
                Section(R.string.forge_manual_section_new, R.layout.forge_manual_new),
                Section(R.string.forge_manual_section_multipoint, null, ManualStatusProvider(this)),
                Section(R.string.forge_manual_section_status, R.layout.forge_manual_status),
                Section(R.string.forge_manual_section_problems, R.layout.forge_manual_problems),
                Section(R.string.forge_manual_section_specs, R.layout.forge_manual_specs_low),
            )
        }
        for (section in sections) {
            // Create section view
            val sectionView = layoutInflater.inflate(R.layout.item_manual_section, sectionList, false) as ViewGroup
            sectionList.addView(sectionView)
            section.view = sectionView

            // Get content view and measure it
            val contentView = section.contentFactory?.invoke() ?: ConnectorLayout(this)
            // Uses the section's layout resource when it has one, otherwise the content id that
            // the content view supplies.
            contentView.inflateContent(section.layoutRes ?: contentView.contentId)
            // A measure spec of 0 is UNSPECIFIED, so this yields the content's natural height with
            // no limit from the screen.
            contentView.measure(0, 0)
            val contentHeight = contentView.measuredHeight

            // Add content view to section
            sectionView.findViewById<ViewGroup>(R.id.contentContainer).addView(contentView)

            // Measure group and set parameters
            val sectionGroup = sectionView.findViewById<ConstraintLayout>(R.id.contentGroup)
            sectionGroup.measure(0, 0)
            // The full expanded height, which setSectionExpanded later animates up to.
            section.groupHeight = sectionGroup.measuredHeight

            // Fix the content height and collapse the group
            contentView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                contentHeight,
            )
            // Clones the group's current constraints and applies them back to the same group
            // unchanged.
            val constraints = ConstraintSet()
            constraints.clone(sectionGroup)
            constraints.applyTo(sectionGroup)
            // Height 0 makes each section start collapsed, matching expanded = false.
            sectionGroup.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
            )

            // Initialize title and click handling
            sectionView.findViewById<TextView>(R.id.titleTextView).setText(section.titleRes)
            sectionView.findViewById<View>(R.id.titleGroup).setOnClickListener(ClickDispatcher(section, 1, this))
        }
    }

    // endregion

}
