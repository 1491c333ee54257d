// Stand-in for the banner library's page factory: builds the view of one banner page.
package com.to.aboomy.banner

import android.content.Context
import android.view.View

interface hh1gggg111 {
    /** The view for page [position]; [banner] is that page's item from Banner.setPages. */
    fun hh1gggg111(context: Context, position: Int, banner: Any): View
}
