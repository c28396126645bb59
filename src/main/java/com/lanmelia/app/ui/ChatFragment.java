/*
 * Shows the chat tab. It lists comments and has a footer that sticks to the bottom, either as a
 * login prompt or as an input row for posting. Each time the tab becomes visible, the footer is
 * rebuilt from the cached user and the list is reloaded, so logging in or out elsewhere shows up
 * here. A successful post reloads the list, and an expired session swaps the input row back to the
 * login prompt. A window-insets listener pads the footer by the part of the keyboard not already
 * covered by system bars.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lanmelia.app.MainActivity;
import com.lanmelia.app.R;
import com.lanmelia.app.data.AppCommentRepository;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.UserStore;

import java.util.List;

/** 聊天室 Tab：刷留言列表 + 粘底键盘输入框发评论。 */
public class ChatFragment extends Fragment implements TabVisible {

    private NestedScrollView scroll;
    private LinearLayout content;
    private View footer;
    private TextView tvCount;
    private EditText etInput;
    private TextView btnSend;
    /**
     * Blocks a second submit while a post is still pending. It is cleared in the post callback
     * before the attachment check, so a detached fragment does not stay locked.
     */
    private boolean sending = false;
    /**
     * Null until the tab is first shown, so the first show never logs an account switch.
     */
    private String accountKey = null; // 上次加载/构建界面时的账号

    /**
     * The layout id goes to the Fragment constructor, which inflates it; onViewCreated then only
     * looks up views.
     */
    public ChatFragment() { super(R.layout.fragment_chat); }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        scroll = v.findViewById(R.id.chatScroll);
        content = v.findViewById(R.id.chatContent);
        footer = v.findViewById(R.id.chatFooter);
        tvCount = v.findViewById(R.id.tvChatCount);

        applyImeInsets(v);

        // The refresh button reloads the list only and leaves the footer as it is.
        v.findViewById(R.id.btnChatRefresh).setOnClickListener(x -> load());
        // onResume rebuilds the footer again through onTabVisible.
        buildFooter();
    }

    @Override
    public void onResume() {
        super.onResume();
        onTabVisible();
    }

    /**
     * 每次切回这栏时按当前账号重建底栏并刷新列表；账号变了记一条日志。
     */
    @Override
    public void onTabVisible() {
        // Guards calls that arrive before the view exists or after detachment, because
        // requireContext below would throw.
        if (!isAdded() || getView() == null) return;
        String key = Prefs.cookie(requireContext());
        // For example, a stored key "a" and a current key "b" log a switch once, and then "b"
        // becomes the new reference.
        if (accountKey != null && !accountKey.equals(key)) {
            EventLog.log("chat_account_switch", true, "聊天页检测到账号变了，重新加载");
        }
        accountKey = key;
        buildFooter();
        load();
    }

    // ===== 底部粘底栏：按登录状态切换 =====
    private void buildFooter() {
        if (footer == null) return;
        LinearLayout f = (LinearLayout) footer;
        // Clears the old row first, so repeated calls replace the footer instead of stacking rows.
        f.removeAllViews();
        if (UserStore.cachedUser(requireContext()) == null) {
            LinearLayout r = new LinearLayout(requireContext());
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            int p = dp(16);
            r.setPadding(p, dp(12), p, dp(12));
            r.setBackgroundResource(selectableItemBackground(requireContext()));
            TextView t = new TextView(requireContext());
            t.setText("登录后才能发言，点这里去登录");
            t.setTextSize(13);
            t.setTextColor(Themer.color(requireContext(), R.color.accent));
            // A zero width with weight 1 makes the label fill the space left of the arrow.
            t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            r.addView(t);
            TextView arr = new TextView(requireContext());
            arr.setText("›");
            arr.setTextSize(18);
            arr.setTextColor(Themer.color(requireContext(), R.color.muted));
            arr.setPadding(dp(6), 0, 0, 0);
            r.addView(arr);
            r.setOnClickListener(v -> {
                // The click only does something when the host activity is MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToTab(R.id.nav_mine);
                }
            });
            f.addView(r);
        } else {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));

            etInput = new EditText(requireContext());
            etInput.setHint("说点什么…");
            etInput.setTextSize(14);
            etInput.setHintTextColor(Themer.color(requireContext(), R.color.time_muted));
            etInput.setTextColor(Themer.color(requireContext(), R.color.text));
            etInput.setBackgroundResource(R.drawable.bg_input);
            // The multi-line flag lets the box grow to the three lines set below.
            etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            etInput.setMaxLines(3);
            etInput.setPadding(dp(12), dp(9), dp(12), dp(9));
            etInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            // The box still wraps to three lines, but the keyboard is told plain text, so its
            // action key sends instead of starting a new line.
            etInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
            // A zero width with weight 1 gives the field all the width left after the 70dp button
            // and its 8dp margin.
            LinearLayout.LayoutParams lpIn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            etInput.setLayoutParams(lpIn);
            // 聚焦时滚到底，避免键盘挡住输入框
            etInput.setOnFocusChangeListener((vv, has) -> { if (has) scrollToBottom(); });
            row.addView(etInput);

            btnSend = new TextView(requireContext());
            btnSend.setText("发送");
            btnSend.setTextSize(13.5f);
            btnSend.setTypeface(Typeface.DEFAULT_BOLD);
            btnSend.setTextColor(Themer.color(requireContext(), R.color.bg));
            btnSend.setGravity(Gravity.CENTER);
            btnSend.setBackgroundResource(R.drawable.bg_btn_primary);
            LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(dp(70), dp(40));
            lpBtn.leftMargin = dp(8);
            btnSend.setLayoutParams(lpBtn);
            btnSend.setOnClickListener(x -> send());
            row.addView(btnSend);

            etInput.setOnEditorActionListener((vv, actionId, event) -> {
                // Returning true marks the keyboard's send action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEND) { send(); return true; }
                return false;
            });
            f.addView(row);
        }
    }


    /**
     * 让粘底输入栏跟随键盘：弹键盘时把底部padding设为「键盘高度 - 视图底边到根视图底边的距离」，
     * 键盘收起后padding归零。
     */
    private void applyImeInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (vv, insets) -> {
            androidx.core.graphics.Insets ime = insets.getInsets(
                    WindowInsetsCompat.Type.ime());
            int extra = 0;
            if (ime.bottom > 0) {
                // Example: a keyboard inset of 900px with 150px of chrome below the view gives
                // 750px of padding. A chrome height larger than the inset gives 0.
                extra = Math.max(0, ime.bottom - bottomChrome(vv)); // 减掉视图下方已占的高度
            }
            // Padding is set, and the view scrolled, only when the value changes, so repeated
            // inset passes do no extra work.
            if (footer != null && footer.getPaddingBottom() != extra) {
                footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(),
                        footer.getPaddingRight(), extra);
                if (extra > 0) scrollToBottom(); // 键盘弹出后把输入栏顶上来
            }
            // The insets are returned as they are, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /** 视图底边到根视图底边的距离（底部系统栏等占的高度） */
    private int bottomChrome(View view) {
        // Before layout the height is 0, so no chrome is subtracted yet.
        if (view == null || view.getHeight() <= 0) return 0;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int viewBottom = loc[1] + view.getHeight();
        // Example: a root 2400px tall and a view whose top is at 100px and whose height is 2150px
        // ends at 2250px, which leaves 150px.
        int chrome = view.getRootView().getHeight() - viewBottom;
        return Math.max(0, chrome);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(16) gives 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** 取主题里的可点击背景资源 */
    public static int selectableItemBackground(Context ctx) {
        TypedValue tv = new TypedValue();
        // If the attribute does not resolve, resourceId keeps its default of 0.
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    private void load() {
        // Always requests page 0, so only the first page is shown.
        AppCommentRepository.load(requireContext(), 0, new AppCommentRepository.Callback<AppCommentRepository.Page>() {
            @Override public void onDone(AppCommentRepository.Page page, String error) {
                if (!isAdded() || getView() == null) return;
                // The list is cleared on every outcome, so an error or empty state replaces stale
                // comments.
                content.removeAllViews();
                if (error != null) {
                    content.addView(CommentBubbles.empty(requireContext(), R.drawable.ic_cloud_off, error + "\n点右上角刷新重试"));
                    tvCount.setText("");
                    return;
                }
                int total = page == null ? 0 : page.total;
                // A total of 0 or a missing page leaves the count label blank.
                tvCount.setText(total > 0 ? "共 " + total + " 条" : "");
                List<AppCommentRepository.Comment> items = page == null ? null : page.items;
                if (items == null || items.isEmpty()) {
                    content.addView(CommentBubbles.empty(requireContext(), R.drawable.ic_message, "还没有人说话，来抢个沙发吧"));
                    return;
                }
                CommentBubbles.render(requireContext(), content, items);
                // A successful load scrolls to the bottom, where the input row is.
                scrollToBottom();
            }
        });
    }

    private void scrollToBottom() {
        if (scroll == null) return;
        // Posting lets the scroll run after the children just added have been laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void send() {
        // A null etInput means the input row was never built, so nothing is sent.
        if (sending || etInput == null) return;
        // Surrounding whitespace is removed, so a message of only spaces counts as empty.
        String txt = etInput.getText().toString().trim();
        if (txt.isEmpty()) { toast("先写点内容吧"); return; }
        sending = true;
        btnSend.setText("发送中");
        btnSend.setAlpha(0.6f);
        EventLog.log("comment_submit", true, "提交评论（" + txt.length() + " 字）");
        AppCommentRepository.post(requireContext(), txt, new AppCommentRepository.Callback<String>() {
            @Override public void onDone(String stats, String error) {
                sending = false;
                if (!isAdded() || getView() == null) return;
                btnSend.setText("发送");
                btnSend.setAlpha(1f);
                // "NEED_LOGIN" is a sentinel error. The session is cleared and accountKey is
                // reread, so the next show does not log this as an account switch.
                if ("NEED_LOGIN".equals(error)) {
                    UserStore.clearLocalSession(requireContext());
                    accountKey = Prefs.cookie(requireContext());
                    toast("登录状态已过期，请重新登录");
                    EventLog.log("comment_fail", false, "登录状态已过期");
                    buildFooter(); // 立刻切回「去登录」条
                    return;
                }
                if (error != null) { toast(error); EventLog.log("comment_fail", false, error); return; }
                etInput.setText("");
                // Any success text other than "已发送" is shown to the user.
                if (stats != null && !stats.equals("已发送")) toast(stats);
                // Reloading shows the new comment and scrolls to the bottom.
                load();
            }
        });
    }

    private void toast(String s) {
        // Toasts after detachment are dropped, because requireContext would throw.
        if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }
}
