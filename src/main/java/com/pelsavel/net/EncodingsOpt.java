package com.pelsavel.net;

/** How the consent screen is shown. */
class EncodingsOpt {
}
