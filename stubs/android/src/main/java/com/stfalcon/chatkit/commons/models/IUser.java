// Stand-in for chatkit's commons.models (com.stfalcon:chatkit), which no registry here serves:
// only what the app's model classes implement.
package com.stfalcon.chatkit.commons.models;

/** A chat participant. */
public interface IUser {
    String getId();

    String getName();

    /** Avatar address; empty when there is none. */
    String getAvatar();
}
