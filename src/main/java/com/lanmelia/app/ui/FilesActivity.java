/*
 * Shows the list of downloadable files. onLoad puts up a loading state and asks BoardRepository
 * for the list asynchronously. Its callback then shows an error, an empty state, or one card with
 * a row per file. Tapping a row passes that file's download URL and name to Downloader. typeLabel
 * maps an extension to the badge text on each row.
 */
package com.lanmelia.app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.lanmelia.app.R;
import com.lanmelia.app.data.BoardRepository;
import com.lanmelia.app.data.Downloader;

import java.util.List;
import java.util.Locale;

/** 文件传输页：列出可下载的文件，点击交给系统下载器。 */
public class FilesActivity extends BoardActivity {

    @Override public String pageTitle() { return "文件传输"; }

    @Override public void onLoad() {
        showLoading("正在加载文件列表…");
        // Clears the subtitle so a count from an earlier load is not shown while reloading.
        setSubtitle(null);
        BoardRepository.loadFiles(this, new BoardRepository.Callback<List<BoardRepository.FileItem>>() {
            @Override
            public void onDone(List<BoardRepository.FileItem> files, String error) {
                // The result can arrive after the page has closed, so nothing is drawn then.
                if (isFinishing() || isDestroyed()) return;
                // An error wins even if a list came with it.
                if (error != null) { showError(error); return; }
                // Old rows are removed before choosing between the empty state and a fresh list,
                // so a reload never stacks rows.
                clearContent();
                if (files == null || files.isEmpty()) {
                    showEmpty(R.drawable.ic_folder, "还没有可以下载的文件\n可以去网站上传，审核通过后就会出现在这里");
                    return;
                }
                showContent();
                setSubtitle("共 " + files.size() + " 个文件 · 点击用系统下载器下载");
                LinearLayout card = addCard();
                // Each row's listener captures its own f.
                for (final BoardRepository.FileItem f : files) {
                    // Example: size "2 MB" with an empty time gives just "2 MB". A non-empty time
                    // is appended after a dot separator.
                    String meta = f.size + (f.time.isEmpty() ? "" : "  ·  " + f.time);
                    View row = addTwoLineRow(card, typeLabel(f.ext), f.name, meta, null, R.color.text);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Downloader.enqueue(FilesActivity.this, f.downloadUrl(), f.name, "来自清染小窝");
                        }
                    });
                }
                // The note is added after the card, so it appears below the file rows.
                addSectionTitle("文件由站长上传，下载速度取决于服务器带宽");
            }
        });
    }

    /** 按文件扩展名给出徽标文字。 */
    public static String typeLabel(String ext) {
        // A null extension becomes empty and falls to FILE. Lowercasing with Locale.US makes "JPG"
        // match "jpg" and return IMG.
        String e = ext == null ? "" : ext.toLowerCase(Locale.US);
        switch (e) {
            case "apk": case "exe": case "msi":  return "APP";
            case "zip": case "rar": case "7z":   return "ZIP";
            case "pdf":                          return "PDF";
            case "doc": case "docx":             return "DOC";
            case "xls": case "xlsx":             return "XLS";
            case "ppt": case "pptx":             return "PPT";
            case "png": case "jpg": case "jpeg": case "gif": case "webp":
                                                 return "IMG";
            case "mp4": case "mkv": case "avi":  return "VID";
            case "mp3": case "flac": case "wav": return "MUS";
            case "txt": case "md":               return "TXT";
            case "chm":                          return "CHM";
            // tar and gz share the ZIP badge with the archive types above.
            case "tar": case "gz":               return "ZIP";
            default:                             return "FILE";
        }
    }
}
