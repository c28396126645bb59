/*
 * Loads categories of study links through StudyRepository and shows one card per category, each
 * with a header and rows separated by dividers. Tapping a row passes the link's name and url
 * through LinkRouter.route to LinkOpener. If a load yields nothing, the built-in
 * StudyRepository.fallback list fills an empty screen and an error banner appears. Refresh and
 * retry both call the same load.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanmelia.app.R;
import com.lanmelia.app.data.StudyRepository;
import com.lanmelia.app.logic.LinkRouter;

import java.util.List;

/** 「学习」tab：加载并展示学习资源链接卡片。 */
public class StudyFragment extends Fragment {

    private LinearLayout cardContainer;
    private View errorView;
    private TextView tvError;

    public StudyFragment() {
        super(R.layout.fragment_study);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        cardContainer = view.findViewById(R.id.cardContainer);
        errorView = view.findViewById(R.id.studyError);
        tvError = view.findViewById(R.id.tvStudyError);

        // Refresh leaves the error banner in place; it is hidden only when a network result
        // arrives with data.
        view.findViewById(R.id.btnStudyRefresh).setOnClickListener(v -> load());
        view.findViewById(R.id.btnStudyRetry).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            load();
        });

        load();
    }

    private void load() {
        Context ctx = getContext();
        if (ctx == null) return;
        StudyRepository.load(ctx, new StudyRepository.Callback() {
            @Override public void onDone(List<StudyRepository.Category> categories, String error, boolean fromCache) {
                // Drops results that arrive after the view is gone, because the card views would
                // no longer belong to a live layout.
                if (!isAdded() || getView() == null) return;
                if (categories != null && !categories.isEmpty()) {
                    render(categories);
                    // Only a network result hides the error view here; a cached one leaves its
                    // visibility as it was.
                    if (!fromCache) errorView.setVisibility(View.GONE);
                } else {
                    // 没有数据：界面为空时先用内置目录兜底，再显示错误
                    if (cardContainer.getChildCount() == 0)
                        render(StudyRepository.fallback());
                    // The error banner appears even when earlier cards stay on screen, so stale
                    // content is flagged.
                    errorView.setVisibility(View.VISIBLE);
                    tvError.setText(error == null ? "链接加载失败" : error);
                }
            }
        });
    }

    /**
     * Builds each card in code from the current palette, so card colours follow whatever Themer
     * reports at render time.
     */
    private void render(List<StudyRepository.Category> categories) {
        Context ctx = requireContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Every render rebuilds all cards, so repeated loads replace the cards instead of
        // appending to them.
        cardContainer.removeAllViews();
        for (StudyRepository.Category cat : categories) {
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card);
            card.setClipToOutline(true);
            LinearLayout.LayoutParams cardLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = dp(12);
            card.setLayoutParams(cardLp);

            TextView header = new TextView(ctx);
            header.setText(cat.name);
            header.setTextSize(12.5f);
            header.setTextColor(Themer.currentPalette().muted);
            header.setPadding(dp(14), dp(12), dp(14), dp(4));
            card.addView(header);

            for (int i = 0; i < cat.links.size(); i++) {
                final StudyRepository.Link link = cat.links.get(i);
                // Dividers go only between rows, so a category with n links gets n-1 dividers.
                if (i > 0) {
                    View divider = new View(ctx);
                    LinearLayout.LayoutParams dlp =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
                    dlp.leftMargin = dp(14);
                    divider.setLayoutParams(dlp);
                    divider.setBackgroundColor(Themer.currentPalette().line);
                    card.addView(divider);
                }
                View row = inflater.inflate(R.layout.item_link, card, false);
                ((TextView) row.findViewById(R.id.tvName)).setText(link.name);
                ((TextView) row.findViewById(R.id.tvDesc))
                        .setText(link.description.isEmpty() ? link.url : link.description);
                TextView tvTag = row.findViewById(R.id.tvTag);
                // Both branches set the visibility explicitly, so each row shows its tag only when
                // the tag is non-empty.
                if (link.tag.isEmpty()) {
                    tvTag.setVisibility(View.GONE);
                } else {
                    tvTag.setVisibility(View.VISIBLE);
                    tvTag.setText(link.tag);
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The listener captures the final link, so each row opens its own entry.
                        LinkOpener.open(requireActivity(), LinkRouter.route(link.name, link.url));
                    }
                });
                card.addView(row);
            }
            cardContainer.addView(card);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds. For example, with density 2.75, dp(12) gives 33 and
        // dp(14) gives 38.5, which rounds to 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
