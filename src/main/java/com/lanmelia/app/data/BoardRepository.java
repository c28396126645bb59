package com.lanmelia.app.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 文件传输页的列表：站内公开、未屏蔽的文件，不需要登录。 */
public final class BoardRepository {

    private static final String API = "https://files.example/api/vault.php";

    private BoardRepository() {}

    public static final class FileItem {
        public final int id;
        public final String name;
        public final String ext;
        /** 展示用的大小文字，如 "120.6 KB"。 */
        public final String size;
        public final String time;
        private final String url;

        public FileItem(int id, String name, String ext, String size, String time, String url) {
            this.id = id;
            this.name = name;
            this.ext = ext;
            this.size = size;
            this.time = time;
            this.url = url;
        }

        /** The server's absolute url, or the vault download by id when it sent none. */
        public String downloadUrl() {
            return url.isEmpty() ? API + "?action=download&id=" + id : url;
        }
    }

    /**
     * Unlike VaultRepository's, this one reaches the callback as its readable message, since the
     * files page shows the error text as it is.
     */
    public static final class NeedLoginException extends Exception {
        public NeedLoginException() {
            super("登录后才能查看文件");
        }
    }

    public interface Callback<T> {
        void onDone(T result, String error);
    }

    public static void loadFiles(Context ctx, final Callback<List<FileItem>> cb) {
        Tasks.run(new Tasks.Job<List<FileItem>>() {
            public List<FileItem> run() throws NeedLoginException, IOException, JSONException {
                Http.Res res = Http.get(API + "?action=board");
                JSONObject j = new JSONObject(res.body);
                if (j.optBoolean("needLogin", false)) throw new NeedLoginException();
                if (!j.optBoolean("ok", false)) {
                    throw new IOException(j.optString("message", "文件列表加载失败"));
                }
                ArrayList<FileItem> out = new ArrayList<>();
                JSONArray arr = j.optJSONArray("files");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    out.add(new FileItem(o.optInt("id", 0), o.optString("name", ""),
                            o.optString("ext", ""), Uploader.readable(o.optLong("size", 0)),
                            o.optString("time", ""), o.optString("url", "")));
                }
                return out;
            }
        }, new Tasks.Done<List<FileItem>>() {
            public void onDone(List<FileItem> result, Exception error) {
                cb.onDone(result, error == null ? null : VaultRepository.errorMessage(error));
            }
        });
    }
}
