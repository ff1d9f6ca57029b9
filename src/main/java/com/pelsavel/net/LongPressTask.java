package com.pelsavel.net;

/** What runs once a link has been held for the long-press time. */
interface LongPressTask extends Runnable {
}
