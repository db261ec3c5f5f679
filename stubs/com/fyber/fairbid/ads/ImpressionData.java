package com.fyber.fairbid.ads;

/** Stand-in for the FairBid SDK's impression data. */
public class ImpressionData {
}
