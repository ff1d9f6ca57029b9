/*
 * Builds two index arrays, 0 to 12 and 0 to 9, and shuffles each into a random order on
 * construction; search2 and search3 only log and return null.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.util.Log;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

import java.util.List;
import java.util.Random;

public class SearchApi {



    public int[] urlNo = {0, 1, 2, 3, 4, 5 , 6, 7 ,8 ,9 ,10 , 11, 12};
    public int[] urlNo2 = {0, 1, 2, 3, 4, 5 , 6, 7 ,8 ,9};




    public SearchApi() {

        shuffleArray(urlNo);
        shuffleArray(urlNo2);
    }



    public List<Song> search2(String Str) {


        Log.d("test","SEARCH 2");

        List<Song> songs = null;


        return songs;

    }
    public List<Song> search3(String Str) {


        Log.d("test","SEARCH 3");

        List<Song> songs = null;

        return songs;

    }

    // Implementing Fisher–Yates shuffle
    private void shuffleArray(int[] ar)
    {
        Random rnd = new Random();
        // Walks from the last slot down to 1, swapping each with a random slot in 0..i, so every
        // order is equally likely.
        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int tmp = ar[index];
            ar[index] = ar[i];
            ar[i] = tmp;
        }
    }


}
