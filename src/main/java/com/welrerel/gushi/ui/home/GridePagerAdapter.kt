/*
 * Serves a fixed list of fragments to a ViewPager; the page count comes from the fragment list and
 * each title is looked up by index in a parallel titles list.
 */
package com.welrerel.gushi.ui.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class GridePagerAdapter protected constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private lateinit var fragments: List<Fragment>
    private lateinit var titles: List<String>
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // titles needs at least as many entries as fragments, or this index throws.
        return titles[position]
    }
}
