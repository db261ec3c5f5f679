package com.fyber.fairbid.ads.mediation;

/** Stand-in for the FairBid SDK's mediated network type. */
public class MediatedNetwork {
}
