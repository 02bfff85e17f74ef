// Stand-in for the Pangle ad SDK (an ad service, not rebuilt here): the ad manager and the ads it
// hands out. Every answer comes on the main looper, as the SDK's do. A load with a code id answers
// one ad, one without answers onError; a rendered ad is a plain coloured view of the slot's size,
// labelled with the format it was loaded as. A reward video plays once, as the SDK's ads do.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StandInAdManager implements TTAdManager, TTAdNative {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Context context;

    @Override
    public void requestPermissionIfNecessary(Context context) {
    }

    @Override
    public TTAdNative createAdNative(Context context) {
        this.context = context;
        return this;
    }

    private static boolean failed(final AdSlot slot, final RewardVideoAdListener video, final NativeExpressAdListener express) {
        if (slot.codeId != null && !slot.codeId.isEmpty()) {
            return false;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (video != null) {
                    video.onError(40006, "code id is empty");
                } else {
                    express.onError(40006, "code id is empty");
                }
            }
        });
        return true;
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        if (failed(slot, listener, null)) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(new RewardVideoAd());
                listener.onRewardVideoCached();
            }
        });
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener, final String format) {
        if (failed(slot, null, listener)) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                List<TTNativeExpressAd> ads = new ArrayList<>();
                ads.add(new ExpressAd(context, slot, format));
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }

    @Override
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, "STREAM");
    }

    @Override
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, "BANNER");
    }

    @Override
    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, "INTERSTITIAL");
    }

    /** Plays out at once: shown, completed, rewarded, closed. A second show does nothing. */
    static class RewardVideoAd implements TTRewardVideoAd {
        private RewardAdInteractionListener listener;
        private boolean played;

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener listener) {
        }

        @Override
        public void showRewardVideoAd(Activity activity) {
            // The activity is ignored and no video plays, and the callbacks run back to back on
            // the next main-loop turn, while the SDK opens a full-screen player and waits for the
            // user.
            if (played) {
                return;
            }
            played = true;
            final RewardAdInteractionListener l = listener;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onAdShow();
                        l.onVideoComplete();
                        l.onRewardVerify(true, 1, "reward");
                        l.onAdClose();
                    }
                }
            });
        }
    }

    static class ExpressAd implements TTNativeExpressAd {
        private final Context context;
        private final AdSlot slot;
        private final String format;
        private ExpressAdInteractionListener listener;
        private TTDislikeDialogAbstract dislikeDialog;
        private View view;
        private Dialog shownIn;

        ExpressAd(Context context, AdSlot slot, String format) {
            this.context = context;
            this.slot = slot;
            this.format = format;
        }

        @Override
        public void render() {
            if (view == null) {
                view = makeView();
            }
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
                    }
                }
            });
        }

        /** The ad's place: a solid block with a word; a tap is a click, the corner mark closes. */
        private View makeView() {
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.rgb(0x4A, 0x14, 0x8C));
            frame.setLayoutParams(new FrameLayout.LayoutParams(
                    slot.expressWidth > 0 ? (int) slot.expressWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                    slot.expressHeight > 0 ? (int) slot.expressHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView word = new TextView(context);
            word.setText(format + " AD " + slot.codeId);
            word.setTextColor(Color.WHITE);
            word.setGravity(Gravity.CENTER);
            frame.addView(word, new FrameLayout.LayoutParams(-1, -1));
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(v, getInteractionType());
                    }
                }
            });
            TextView close = new TextView(context);
            close.setText("X");
            close.setTextColor(Color.WHITE);
            close.setPadding(16, 8, 16, 8);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dislikeDialog != null) {
                        dislikeDialog.show();
                    } else if (shownIn != null) {
                        shownIn.dismiss();
                    }
                }
            });
            frame.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            return frame;
        }

        @Override
        public List<FilterWord> getFilterWords() {
            List<FilterWord> words = new ArrayList<>();
            Collections.addAll(words, new FilterWord("不感兴趣"), new FilterWord("看过了"), new FilterWord("内容质量差"));
            return words;
        }

        @Override
        public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
            dislikeDialog = dialog;
        }

        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public int getInteractionType() {
            return 2;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener listener) {
        }

        /** Shows the rendered view in a dialog: onAdShow, then onAdDismiss when it closes. */
        @Override
        public void showInteractionExpressAd(Activity activity) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            shownIn = new Dialog(activity);
            shownIn.setContentView(view);
            shownIn.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(android.content.DialogInterface dialog) {
                    shownIn = null;
                    if (listener instanceof AdInteractionListener) {
                        ((AdInteractionListener) listener).onAdDismiss();
                    }
                }
            });
            shownIn.show();
            if (listener != null) {
                listener.onAdShow(view, getInteractionType());
            }
        }
    }
}
