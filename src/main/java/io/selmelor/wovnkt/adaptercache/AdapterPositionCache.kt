package io.selmelor.wovnkt.adaptercache

import android.widget.Adapter
import java.util.WeakHashMap

class AdapterPositionCache {
    companion object {

        /**
         * Weak keys let an entry vanish once its adapter is garbage collected, so this cache never
         * keeps an adapter alive.
         */
        val positions: WeakHashMap<Adapter, Int?> = WeakHashMap()

        val savedPositions: WeakHashMap<Adapter, Int?> = WeakHashMap()

        fun putPosition(adapter: Adapter, position: Int?) {
            positions[adapter] = position
        }

        // Returns the stored position and removes it from the cache
        fun takePosition(adapter: Adapter): Int? {
            // Null means either no entry or a stored null; callers can't tell which.
            val position = positions[adapter]
            positions.remove(adapter)
            return position
        }

        fun putSavedPosition(adapter: Adapter, position: Int?) {
            savedPositions[adapter] = position
        }

        // Returns the saved position and removes it from the cache
        fun takeSavedPosition(adapter: Adapter): Int? {
            val position = savedPositions[adapter]
            savedPositions.remove(adapter)
            return position
        }
    }
}
