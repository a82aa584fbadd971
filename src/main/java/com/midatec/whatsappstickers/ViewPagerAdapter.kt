/*
 * Supplies ViewPager pages from two parallel lists that addFrag fills, so position i gives both
 * the fragment and its title. The constructor flag picks the FragmentPagerAdapter behaviour.
 */
package com.midatec.whatsappstickers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The main screen's tabs. With resumeOnlyCurrent false, the pages beside the current one are
 * resumed too, so their catalogs load before they are shown.
 */
class ViewPagerAdapter(manager: FragmentManager, resumeOnlyCurrent: Boolean) : FragmentPagerAdapter(
    manager, if (resumeOnlyCurrent) BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT else BEHAVIOR_SET_USER_VISIBLE_HINT
) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    /**
     * Add pages before the adapter is attached, because addFrag does not call
     * notifyDataSetChanged.
     */
    fun addFrag(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
