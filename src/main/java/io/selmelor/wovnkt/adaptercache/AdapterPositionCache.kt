package io.selmelor.wovnkt.adaptercache

import android.widget.Adapter
import java.util.WeakHashMap

class AdapterPositionCache {
    companion object {

        /**
         * Weak keys let an entry vanish once its adapter is garbage collected, so this cache never
         * keeps an adapter alive.
         */
        val layoutResources: WeakHashMap<Adapter, Int?> = WeakHashMap()

        val dropDownLayoutResources: WeakHashMap<Adapter, Int?> = WeakHashMap()

        fun putLayoutResource(adapter: Adapter, resource: Int?) {
            layoutResources[adapter] = resource
        }

        // Returns the stored layout resource and removes it from the cache
        fun takeLayoutResource(adapter: Adapter): Int? {
            // Null means either no entry or a stored null; callers can't tell which.
            val resource = layoutResources[adapter]
            layoutResources.remove(adapter)
            return resource
        }

        fun putDropDownLayoutResource(adapter: Adapter, resource: Int?) {
            dropDownLayoutResources[adapter] = resource
        }

        // Returns the drop-down layout resource and removes it from the cache
        fun takeDropDownLayoutResource(adapter: Adapter): Int? {
            val resource = dropDownLayoutResources[adapter]
            dropDownLayoutResources.remove(adapter)
            return resource
        }
    }
}
