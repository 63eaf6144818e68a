// Stand-in for emoji-one's EmojiOneProvider (com.vanniktech:emoji-one), whose only build here is
// for the old support library: only what the app calls, without the EmojiOne art.
package com.vanniktech.emoji.one;

import android.content.Context;
import android.text.Spannable;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.EmojiReplacer;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

/**
 * An emoji provider with no artwork: emoji stay the characters they are and the system font
 * draws them. EmojiManager.install refuses a provider without any emoji, so one category with a
 * single emoji (U+1F600) is offered; and because this provider is its own EmojiReplacer,
 * EmojiTextView never swaps text for (missing) images. No emoji picker can be built from it.
 */
public final class EmojiOneProvider implements EmojiProvider, EmojiReplacer {
    private static final EmojiCategory[] CATEGORIES = {new TextOnlyCategory()};

    @Override
    public EmojiCategory[] getCategories() {
        return CATEGORIES;
    }

    /** Leaves the text as it is: there are no images to put in. */
    @Override
    public void replaceWithImages(Context context, Spannable text, float emojiSize,
                                  EmojiReplacer fallback) {
    }

    private static final class TextOnlyCategory implements EmojiCategory {
        private final Emoji[] emojis = {
                new Emoji(0x1F600, new String[]{"grinning"}, 0, false)
        };

        @Override
        public Emoji[] getEmojis() {
            return emojis;
        }

        @Override
        public int getIcon() {
            return 0;
        }

        @Override
        public int getCategoryName() {
            return 0;
        }
    }
}
