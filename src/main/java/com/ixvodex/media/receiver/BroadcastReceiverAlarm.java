/*
 * Posts a notification with a randomly picked quote whenever a broadcast reaches onReceive,
 * whatever that intent carries. Tapping the notification opens MainActivityNew. On Android O and
 * later it first registers a channel whose id is the app_name string, the same id the builder
 * uses, so the notification lands in that channel. Every post uses the fixed id 2314, so a new
 * quote replaces one still on screen instead of stacking. No state changes between broadcasts,
 * since the quote array is only read.
 */
package com.ixvodex.media.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixvodex.media.activity.MainActivityNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.Random;

public class BroadcastReceiverAlarm extends BroadcastReceiver {

    /**
     * Pool of quotes read only by index; with these 47 entries the chosen index runs from 0 to 46,
     * and adding or removing entries needs no other change because the bound comes from
     * quotes.length.
     */
    private String[] quotes = new String[]
            {
                    "If you look deep enough you will see music; the heart of nature being everywhere music.",
                    "Of all noises, I think music is the least disagreeable.",
                    "Music is nothing else but wild sounds civilized into time and tune.",
                    "Music expresses that which can not be said and on which it is impossible to be silent.",
                    "How much has to be explored and discarded before reaching the naked flesh of feeling.",
                    "If music be the food of love, play on",
                    "Music is mediator between spiritual and sensual life.",
                    "After silence, that which comes nearest to expressing the inexpressible is music.",
                    "I love music passionately. And because I love it I try to free it from barren traditions that stifle it.",
                    "Works of art make rules; rules do not make works of art.",
                    "Music is a higher revelation than all wisdom and philosophy.",
                    "Music is the arithmetic of sounds as optics is the geometry of light.",
                    "It was like being in the eye of a hurricane. You'd wake up in a concert and think, Wow, how did I get here?",
                    "Music should strike fire from the heart of man, and bring tears form the eyes of woman.",
                    "People come to music to seek oblivion: is that not also a form of deception?",
                    "I wish to sing of my interior visions with the naive candour of a child.",
                    "There are two means of refuge from the miseries of life: music and cats.",
                    "Music is the expression of the movement of the waters, the play of curves described by changing breezes.",
                    "Music is the silence between the notes.",
                    "The human voice is the most beautiful instrument of all, but it is the most difficult to play.",
                    "Music is what feelings sound like.",
                    "Life is a lot like jazz... it's best when you improvise.",
                    "It is music's lofty mission to shed light on the depths of the human heart.",
                    "There are only two things worth aiming for, good music and a clean conscience.",
                    "I like to think of music as an emotional science.",
                    "First of all, ladies and gentlemen, you must forget that you are singers.",
                    "Love cannot express the idea of music, while music may give an idea of love.",
                    "I may not be a first-rate composer, but I am a first-class second-rate composer.",
                    "The painter turns a poem into a painting; the musician sets a picture to music.",
                    "I frequently hear music in the heart of noise.",
                    "Music is everybody's possession. It's only publishers who think that people own it.",
                    "There is nothing more difficult than talking about music.",
                    "The aim and final end of all music should be none other than the glory of God and the refreshment of the soul.",
                    "Respectable people do not write music or make love as a career.",
                    "Music is a hidden arithmetic exercise of the soul, which does not know that it is counting.",
                    "I cannot conceive of music that expresses absolutely nothing.",
                    "Every kind of music is good, except the boring kind.",
                    "People who make music together cannot be enemies, at least while the music lasts.",
                    "I want to do nothing chic, I want to have ideas before beginning a piece.",
                    "Where words fail, music speaks.",
                    "The music is not in the notes, but in the silence between.",
                    "There's nothing like a love song to give you a good laugh.",
                    "Music is liquid architecture; Architecture is frozen music.",
                    "Music is a pastime, a relaxation from more serious occupations.",
                    "Music fills the infinite between two souls.",
                    "Music is a kind of harmonious language.",
                    "The tragedy of music is that it begins with perfection."
            };

    /**
     * Builds the notification, then registers the channel (O and later) before notify, because on
     * those versions a notification naming a channel that does not exist is not shown.
     */
    private void showNotification(Context context) {

        Random rand = new Random();

        // nextInt(n) returns a value from 0 to n-1, so the index always stays inside the array; an
        // empty array would make nextInt throw.
        String quote = quotes[rand.nextInt(quotes.length)];

        // The channel id passed here is the app_name string, which must stay equal to the id given
        // to NotificationChannel below or the notification is posted to a missing channel on O and
        // later.
        NotificationCompat.Builder builder =
                new NotificationCompat
                        .Builder(context, context
                        .getResources()
                        .getString(R.string.app_name));

        builder.setSmallIcon(R.drawable.ic_app);
        // Collapsed notifications show only one line of content text, so the quote is also set as
        // big text to show it in full when expanded.
        builder.setContentText(quote);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(quote);
        builder.setStyle(bigText);

        Intent in = new Intent(context, MainActivityNew.class);
        // Request code 0 plus FLAG_IMMUTABLE gives a PendingIntent the receiving app cannot alter;
        // Android 12 and later require either this flag or FLAG_MUTABLE to be stated.
        PendingIntent pendingOpenIntent = PendingIntent
                .getActivity(context, 0, in, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingOpenIntent);

        // Priority only affects devices before O; from O onward the channel importance set below
        // decides how the notification is shown.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Notification channels exist only from API 26, so the channel setup is skipped on older
        // versions, where NotificationChannel is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new
                    NotificationChannel(context.getResources().getString(R.string.app_name),
                    name,
                    importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // Calling this on every broadcast is allowed, since creating a channel with an
            // existing id updates its name and description but keeps the importance the user
            // already has.
            notificationManager.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Reusing id 2314 means each later broadcast overwrites the previous quote; giving each
        // post its own id would make them accumulate.
        notificationManager.notify(2314, builder.build());

    }

    /**
     * Shows a high-priority notification with a randomly chosen music quote.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are ignored, so any broadcast that is routed to this
        // receiver shows a quote.
        showNotification(context);
    }

}
