/*
 * Holds one video entry's id, text fields, image and video URLs as a mutable Serializable data
 * class whose fields all have defaults.
 */
package com.pelvarel.firevpn

import java.io.Serializable

data class Movie(
    var id: Long = 0,
    var title: String? = null,
    var description: String? = null,
    var backgroundImageUrl: String? = null,
    var cardImageUrl: String? = null,
    var videoUrl: String? = null,
    var studio: String? = null
) : Serializable {
    /**
     * Leaves out description and studio.
     */
    override fun toString(): String =
        "Movie{id=$id, title='$title', videoUrl='$videoUrl', backgroundImageUrl='$backgroundImageUrl', cardImageUrl='$cardImageUrl'}"

    companion object {
        const val serialVersionUID = 727566175075960653L
    }
}
