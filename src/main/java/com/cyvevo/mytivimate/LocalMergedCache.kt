/*
 * Holds up to 128 programme lists by string key, evicting least-recently-used ones.
 */
package com.cyvevo.mytivimate

import android.util.LruCache

internal class LocalMergedCache : LruCache<String, List<Programme>>(128)
