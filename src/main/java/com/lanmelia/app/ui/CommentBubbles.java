/*
 * Builds a chat-style comment list in code, without a layout file. render clears a container and
 * adds one row per comment, marking where a new run by the same author begins. build assembles
 * each row from an avatar and a text column, swapping their order and alignment for the user's own
 * comments. subtitle and empty are standalone helpers for headers and empty states that share the
 * theme colours.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelia.app.R;
import com.lanmelia.app.data.AppCommentRepository;
import com.lanmelia.app.data.Avatars;

import java.util.List;

/**
 * 评论气泡。我的发言靠右、别人靠左；
 * 同用户连发只在第一条显示头像与署名。
 */
public final class CommentBubbles {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CommentBubbles() {}

    /**
     * Converts dp to pixels with rounding; for example, 40dp at density 2.75 gives 110px.
     */
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static TextView subtitle(Context c, String text) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(11.5f);
        tv.setTextColor(Themer.color(c, R.color.time_muted));
        tv.setTypeface(Typeface.DEFAULT);
        return tv;
    }

    /** 居中提示（图标 + 文字） */
    public static View empty(Context c, int iconRes, String msg) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(0, dp(c, 90), 0, 0);

        ImageView icon = new ImageView(c);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Themer.color(c, R.color.accent));
        icon.setAlpha(0.75f);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        box.addView(icon);

        TextView tv = new TextView(c);
        tv.setText(msg);
        tv.setTextSize(13);
        tv.setTextColor(Themer.color(c, R.color.muted));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(c, 30), dp(c, 10), dp(c, 30), 0);
        box.addView(tv);
        return box;
    }

    /** 清空容器并绘制气泡列表 */
    public static void render(Context c, LinearLayout box, List<AppCommentRepository.Comment> list) {
        box.removeAllViews();
        if (list == null || list.isEmpty()) return;
        // Bubbles are capped at 62% of the screen width, truncated; a 1080px screen gives 669px.
        int maxBubble = (int) (c.getResources().getDisplayMetrics().widthPixels * 0.62);
        // lastName starts as null, and equals(null) is false, so the first comment always starts a
        // run whatever its user id.
        int lastUid = -1;
        String lastName = null;
        for (AppCommentRepository.Comment cm : list) {
            // A run restarts when either the user id or the display name changes. Example: authors
            // A, A, B, A show heads on the 1st, 3rd and 4th rows.
            boolean first = (cm.userId != lastUid) || !cm.displayName().equals(lastName);
            box.addView(build(c, cm, maxBubble, first));
            lastUid = cm.userId;
            lastName = cm.displayName();
        }
    }

    private static View build(Context c, AppCommentRepository.Comment cm, int maxBubble, boolean showHead) {
        boolean mine = cm.mine;

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Run starts get a 14dp gap above and continuations 4dp, which visually groups the run.
        lp.topMargin = dp(c, showHead ? 14 : 4);
        row.setLayoutParams(lp);
        row.setGravity(mine ? Gravity.END : Gravity.START);

        View avatar = buildAvatar(c, cm, showHead);
        View column = buildColumn(c, cm, maxBubble, showHead, mine);

        // For own comments the column comes first, putting the avatar at the right edge.
        if (mine) {
            row.addView(column);
            row.addView(avatar);
        } else {
            row.addView(avatar);
            row.addView(column);
        }
        return row;
    }

    private static View buildAvatar(Context c, AppCommentRepository.Comment cm, boolean showHead) {
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        if (showHead) {
            Avatars.load(iv, cm.avatar, cm.displayName(), 40);
        } else {
            // The avatar is made INVISIBLE rather than GONE so it keeps its 40dp slot and
            // continuation bubbles line up under the first one.
            iv.setVisibility(View.INVISIBLE);
        }
        return iv;
    }

    private static View buildColumn(Context c, AppCommentRepository.Comment cm,
                                    int maxBubble, boolean showHead, boolean mine) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (mine) lp.rightMargin = dp(c, 8); else lp.leftMargin = dp(c, 8);
        col.setLayoutParams(lp);
        col.setGravity(mine ? Gravity.END : Gravity.START);

        if (showHead) {
            TextView name = new TextView(c);
            name.setText(mine ? cm.displayName() + "（我）" : cm.displayName());
            name.setTextSize(11.5f);
            name.setTextColor(Themer.color(c, R.color.muted));
            name.setPadding(dp(c, 2), 0, dp(c, 2), dp(c, 3));
            col.addView(name);
        }

        TextView bubble = new TextView(c);
        bubble.setText(cm.content);
        bubble.setTextSize(14.5f);
        bubble.setTextColor(Themer.color(c, mine ? R.color.bg : R.color.text));
        bubble.setBackgroundResource(mine ? R.drawable.bg_bubble_me : R.drawable.bg_bubble_other);
        bubble.setPadding(dp(c, 12), dp(c, 9), dp(c, 12), dp(c, 9));
        bubble.setLineSpacing(dp(c, 3), 1.12f);
        // Long text wraps at the cap computed in render instead of stretching across the row.
        bubble.setMaxWidth(maxBubble);
        bubble.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(bubble);

        String time = cm.shortTime();
        // The time shows only under a run's first bubble, and only when shortTime returns a
        // non-empty string.
        if (showHead && time != null && !time.isEmpty()) {
            TextView t = new TextView(c);
            t.setText(time);
            t.setTextSize(10.5f);
            t.setTextColor(Themer.color(c, R.color.time_muted));
            t.setPadding(dp(c, 3), dp(c, 3), dp(c, 3), 0);
            col.addView(t);
        }
        return col;
    }
}
