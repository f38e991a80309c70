package com.ixtenix.talkingfriends.clips;

/**
 * A source of rewarded clips (none in this build).
 */
public interface ClipProvider {
}
