/*
 * Round-trips one Movie through Java serialization. The copy must equal the original, which holds
 * only if Movie's equals compares fields rather than identity. toString must print the id, title,
 * video URL and both image URLs, but not the description or studio.
 */
package com.pelvarel.firevpn

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class MovieTest {
    @Test
    fun serializableRoundTripKeepsEveryFieldAndToStringLeavesOutDescriptionAndStudio() {
        val movie = Movie(7, "Title", "Description", "background.jpg", "card.jpg", "video.mp4", "Studio")
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(movie) } }
        val copy = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() }

        assertEquals(movie, copy)
        assertEquals(
            "Movie{id=7, title='Title', videoUrl='video.mp4', backgroundImageUrl='background.jpg', cardImageUrl='card.jpg'}",
            copy.toString()
        )
    }
}
