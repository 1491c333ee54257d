// Stand-in for the banner library's HolderCreator: builds the view of one banner page.
package com.to.aboomy.banner

import android.content.Context
import android.view.View

interface HolderCreator {
    /** The view for page [position]; [banner] is that page's item from Banner.setPages. */
    fun createView(context: Context, position: Int, banner: Any): View
}
