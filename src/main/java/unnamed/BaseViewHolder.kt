/*
 * A plain ViewHolder that the app's adapters share as a base.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.View

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
