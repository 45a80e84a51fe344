/*
 * Sends a ShareContent to a social platform through ShareSDK, or through the Android chooser, from
 * a lazily created singleton. init must run first: it initializes the SDK and stores the Context
 * that the More option uses to start the chooser. showShareDialog shows a full-width grid at the
 * bottom of the screen. The tapped position selects a ShareChooser, share is called, and the
 * dialog is dismissed. Each platform method copies the fields it uses into that platform's
 * ShareParams, calls share, and only then sets the listener.
 */
package com.dorvania.yicamera.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.ShareGridAdapter;
import com.dorvania.yicamera.bean.ShareItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: ShareSDK分享帮助类
 */
public class ShareManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ShareManager instance;
    private Context context;
    /**
     * Filled only on the first showShareDialog call, so labels come from the resources of the
     * first context used.
     */
    private static List<ShareItem> shareItems = new ArrayList<>();
    /**
     * The order must match R.array.share_platform and the position switch in showShareDialog.
     */
    private static int icons[] = new int[]{R.drawable.ic_share_wechat, R.drawable.ic_share_moment,
            R.drawable.ic_share_weibo, R.drawable.ic_share_qq, R.drawable.ic_share_qzone,
            R.drawable.ic_share_more};

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    private ShareManager() {
    }

    public void init(Context context) {
        ShareSDK.initSDK(context);
        this.context = context;
    }

    /**
     * The listener is not used for More, which starts the system chooser with the Context stored
     * by init.
     */
    public void share(ShareContent shareContent, ShareChooser shareChooser, PlatformActionListener listener) {
        Log.w("ShareManager", shareContent.toString());
        switch (shareChooser) {
            case Wechat:
                shareToWechat(shareContent, listener);
                break;
            case WechatMoments:
                shareToWechatMoments(shareContent, listener);
                break;
            case SinaWeibo:
                shareToSinaWeibo(shareContent, listener);
                break;
            case QQ:
                shareToQQ(shareContent, listener);
                break;
            case QZone:
                shareToQZone(shareContent, listener);
                break;
            case More:
                shareViaSystemChooser(shareContent, context);
                break;
        }
    }

    private void shareToWechat(ShareContent shareContent, PlatformActionListener listener) {
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setShareType(6);
        sp.setTitle(shareContent.getTitle());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setUrl(shareContent.getUrl());
        sp.setImageData(shareContent.getImage());
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.share(sp);
        wechat.setPlatformActionListener(listener);
    }

    private void shareToWechatMoments(ShareContent shareContent, PlatformActionListener listener) {
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        sp.setShareType(6);
        sp.setTitle(shareContent.getTitle());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setUrl(shareContent.getUrl());
        sp.setImageData(shareContent.getImage());
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.share(sp);
        wechatMoments.setPlatformActionListener(listener);
    }

    /**
     * Only text and image are sent; title and URL are not. The text is set twice with the same
     * value.
     */
    private void shareToSinaWeibo(ShareContent shareContent, PlatformActionListener listener) {
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        sp.setText(shareContent.getText());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setImageData(shareContent.getImage());
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        weibo.share(sp);
        weibo.setPlatformActionListener(listener);
    }

    private void shareToQQ(ShareContent shareContent, PlatformActionListener listener) {
        QQ.ShareParams sp = new QQ.ShareParams();
        sp.setTitle(shareContent.getTitle());
        // The share URL goes into the title URL.
        sp.setTitleUrl(shareContent.getUrl());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setImageData(shareContent.getImage());
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.share(sp);
        qq.setPlatformActionListener(listener);
    }

    /**
     * Also sets a fixed site name and site URL besides the content fields.
     */
    private void shareToQZone(ShareContent shareContent, PlatformActionListener listener) {
        QZone.ShareParams sp = new QZone.ShareParams();
        sp.setTitle(shareContent.getTitle());
        sp.setTitleUrl(shareContent.getUrl());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setSite("SampleCam");
        sp.setSiteUrl("www.samplecam.example");
        sp.setImageData(shareContent.getImage());
        Platform qZone = ShareSDK.getPlatform(QZone.NAME);
        qZone.share(sp);
        qZone.setPlatformActionListener(listener);
    }

    /**
     * Sends only the title and text; the image and URLs are left out. FLAG_ACTIVITY_NEW_TASK lets
     * a non-Activity context start the chooser.
     */
    public void shareViaSystemChooser(ShareContent shareContent, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_select_app)));
    }

    public void showShareDialog(Context context, final ShareContent shareContent, final PlatformActionListener listener) {
        if (shareItems.size() == 0) {
            // The array is indexed up to icons.length, so it needs at least six entries.
            String platform[] = context.getResources().getStringArray(R.array.share_platform);
            for (int i = 0; i < icons.length; i++) {
                shareItems.add(new ShareItem(platform[i], icons[i]));
            }
        }
        View layout = LayoutInflater.from(context).inflate(R.layout.grid_share_view, null);
        GridView gridView = (GridView) layout.findViewById(R.id.gridViewShareChooser);
        ShareGridAdapter adapter = new ShareGridAdapter(context, shareItems);
        gridView.setAdapter(adapter);
        // The dialog is created before the click listener so that the handler can dismiss it after
        // any tap.
        final Dialog dialog = new Dialog(context, R.style.YiDialogStyle);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        share(shareContent, ShareChooser.Wechat, listener);
                        break;
                    case 1:
                        share(shareContent, ShareChooser.WechatMoments, listener);
                        break;
                    case 2:
                        share(shareContent, ShareChooser.SinaWeibo, listener);
                        break;
                    case 3:
                        share(shareContent, ShareChooser.QQ, listener);
                        break;
                    case 4:
                        share(shareContent, ShareChooser.QZone, listener);
                        break;
                    case 5:
                        share(shareContent, ShareChooser.More, listener);
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.popup_enter_exit_anim);
        // Zero padding, MATCH_PARENT width and BOTTOM gravity together make the dialog a
        // full-width sheet anchored to the bottom.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    public enum ShareChooser {
        Wechat, WechatMoments, SinaWeibo, QQ, QZone, More
    }

    /**
     * Plain holder, and null fields are passed through as they are. Each target reads only some of
     * the fields.
     */
    public static class ShareContent {
        private String title;
        private String text;
        private String url;
        private Bitmap image;
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Labels text as description, image as thumb and imageUrl as thumbUrl; share logs this
         * string.
         */
        @Override
        public String toString() {
            return "ShareEntity{" +
                    "title='" + title + '\'' +
                    ", description='" + text + '\'' +
                    ", url='" + url + '\'' +
                    ", thumb=" + image +
                    ", thumbUrl='" + imageUrl + '\'' +
                    '}';
        }
    }
}
