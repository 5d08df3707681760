package com.baidu.hi.widget.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.baidu.hi.eapp.entity.SplashConfEntity;

/**
 * 开机广告类型
 */
public class AdFactory {


    /**
     * 广告view
     */
    public interface AdView {

        /**
         * 获取广告view
         * @param context 上下文
         * @return 广告view
         */
        View getView(Context context);

        /**
         * 显示
         * @return 是否成功
         */
        boolean show();

        /**
         * 关闭
         */
        void hide();

        /**
         * 开关声音
         * @param muted 是否静音
         */
        void setMuted(boolean muted);
    }

    /**
     * 生成广告view
     * @param entity 开屏公告配置
     * @param listener 开机广告回调
     */
    @Nullable
    public AdView createAdView(@NonNull SplashConfEntity entity, @NonNull AdListener listener) {
        switch (entity.type) {
            // 图片
            case 1:
                return "gif".equalsIgnoreCase(entity.suffix)?new GifAdView(entity, listener):new ImageAdView(entity, listener);
            // 视频
            case 2:
                return new VideoAdView(entity, listener);
            // 网页
            case 0:
                return new WebAdView(entity, listener);
            default:
                return null;
        }
    }



}
