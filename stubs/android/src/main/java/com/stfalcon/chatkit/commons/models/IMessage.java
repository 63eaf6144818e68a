// Stand-in for chatkit's commons.models (com.stfalcon:chatkit), which no registry here serves:
// only what the app's model classes implement.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** A chat message. */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
