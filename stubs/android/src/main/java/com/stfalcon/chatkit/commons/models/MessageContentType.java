// Stand-in for chatkit's commons.models (com.stfalcon:chatkit), which no registry here serves:
// only what the app's model classes implement.
package com.stfalcon.chatkit.commons.models;

/** Marks a message whose content is more than text. */
public interface MessageContentType extends IMessage {

    /** A message that may carry an image; a null address means it carries none. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
