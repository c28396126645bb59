/*
 * Tools page built on BoardActivity: onLoad asks StudyRepository for the category tree and hands
 * it to render, or shows an error. render prefers categories whose names contain tool-like
 * keywords, falls back to the whole tree, builds one card of two-line rows per category and counts
 * links for the subtitle. Tapping a row goes through LinkRouter to either a download or
 * ReaderActivity.
 */
package com.lanmelia.app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.lanmelia.app.R;
import com.lanmelia.app.data.Downloader;
import com.lanmelia.app.data.StudyRepository;
import com.lanmelia.app.logic.LinkRouter;
import com.lanmelia.app.logic.Urls;

import java.util.ArrayList;
import java.util.List;

/** 工具箱:从学习资源分类里挑出工具类栏目展示,点开内置阅读器。 */
public class ToolsActivity extends BoardActivity {
    @Override public String pageTitle() { return "工具箱"; }

    @Override public void onLoad() {
        showLoading("正在加载工具列表…"); setSubtitle(null);
        StudyRepository.load(this, new StudyRepository.Callback() {
            @Override public void onDone(List<StudyRepository.Category> tree, String banner, boolean fromCache) {
                // The callback can arrive after the page is closing, so nothing is drawn on a
                // finishing or destroyed Activity.
                if (isFinishing() || isDestroyed()) return;
                if (tree == null || tree.isEmpty()) { showError(banner != null ? banner : "工具列表没加载出来"); return; }
                render(tree);
                // On success the banner is toasted only with a network result. When tree is empty,
                // the banner replaces the default error text.
                if (!fromCache && banner != null) toast(banner);
            }
        });
    }

    private void render(List<StudyRepository.Category> tree) {
        // 优先找名含「工具/实用/文件」的栏目;找不到就把全部分区当工具展示
        List<StudyRepository.Category> picks = new ArrayList<>();
        for (StudyRepository.Category c : tree) {
            String n = c.name == null ? "" : c.name;
            // One combined check per category, so a name matching several keywords is still picked
            // only once.
            if (n.contains("工具") || n.contains("实用") || n.contains("文件")) picks.add(c);
        }
        // Falls back to the original list itself rather than a copy.
        if (picks.isEmpty()) picks = tree;

        // Clearing first keeps a reload from stacking a second set of sections.
        clearContent(); showContent();
        int total = 0;
        for (StudyRepository.Category c : picks) {
            addSectionTitle(c.name);
            LinearLayout card = addCard();
            for (final StudyRepository.Link l : c.links) {
                total++;
                // The second line is the URL when description is empty; description is assumed
                // non-null, since isEmpty is called on it directly.
                View row = addTwoLineRow(card, l.name,
                    l.description.isEmpty() ? l.url : l.description,
                    l.tag, R.color.text);
                row.setOnClickListener(v -> open(l));
            }
        }
        // Counts links across all picked categories, e.g. 3 and 4 links give "共 7 个工具".
        setSubtitle("共 " + total + " 个工具");
    }

    private void open(StudyRepository.Link l) {
        LinkRouter.Target t = LinkRouter.route(l.name, l.url);
        // DOWNLOAD:下载;TOOLS:按交互页打开
        if (t.kind == LinkRouter.DOWNLOAD) {
            // The saved file name is derived from the routed URL, not from the link's display
            // name.
            Downloader.enqueue(this, t.url, Urls.fileName(t.url), "来自示例站点");
        } else {
            // A null or empty routed title falls back to the link's own name.
            String title = (t.title != null && !t.title.isEmpty()) ? t.title : l.name;
            // Interactive mode is on when the router marks the target interactive or classifies it
            // as TOOLS.
            ReaderActivity.open(this, t.url, title,
                t.interactive || t.kind == LinkRouter.TOOLS);
        }
    }
}
