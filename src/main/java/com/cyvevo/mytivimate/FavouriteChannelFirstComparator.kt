package com.cyvevo.mytivimate

// Favourite channels sort first
class FavouriteChannelFirstComparator(private val activity: MainActivity) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Membership is negated because false sorts first, so favourites lead.
        return compareValues(!activity.tvFavorites.contains(a.id), !activity.tvFavorites.contains(b.id))
    }
}
