/*
 * Shows a dialog that pages through in-app messages described by a metadata list passed in the
 * fragment arguments. onCreate reads the arguments and sets up a bitmap cache and downloader.
 * onCreateDialog then inflates the views and wires the arrows, and onActivityCreated restores the
 * page index and requests the first message. Each page change calls downloadAndShow, which fetches
 * the message through PyzeManager and fills the views only if its index still equals
 * mCurrentMessageIndex. That shared index is also the image cache key. A button tap posts a "Reach
 * out action taken" event, may open a deep link or call a webhook, and reports an InAppStatus to
 * PyzeManager.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valravik.android.Pyze;
import com.valravik.android.PyzeManager;
import com.valravik.android.R;
import com.valravik.android.constants.Constants;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.imagedownload.PyzeImageCache;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.inapp.templates.ui.view.MessageCountTextView;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppNotificationTemplateDialogFragment extends DialogFragment {

    private ImageView mMainImage;
    private TextView mTitleText, mTitleText1;
    private TextView mBodyText;
    private Button mActionButton1;
    private Button mActionButton2;
    private Button mActionButton3;
    /**
     * Replaced in onCreate by the "metadataList" argument; its size drives the arrows, the counter
     * and the index range.
     */
    private ArrayList<Metadata> mMetadataList = new MetadataList();
    /**
     * Zero-based page shown now. It is saved and restored through "index", used as the image cache
     * key, and compared by download callbacks to drop results for pages the user has left.
     */
    private int mCurrentMessageIndex = 0;
    private MessageCountTextView mMessageCounterTextView;

    private ProgressBar mProgressBar;
    private CustomMessage mCustomMessage;

    private ImageButton mPrevBtn, mNextBtn;

    private LinearLayout inAppButtonBackground;
    private ScrollView inAppScrollView;

    private PyzeImageCache pyzeImageCache;
    private PyzeImageDownloader pyzeImageDownloader;

    public interface OnMessageDownloadListener {
        void onMessageDownloaded(Message message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_in_app_notification_layout, null);
        dialog.setContentView(rootView);

        mMainImage = rootView.findViewById(R.id.mainImage);

        mTitleText = rootView.findViewById(R.id.headerTextview);
        mTitleText1 = rootView.findViewById(R.id.headerTextview1);
        mBodyText = rootView.findViewById(R.id.msgTextview);

        mActionButton1 = rootView.findViewById(R.id.firstButton);
        mActionButton2 = rootView.findViewById(R.id.secondButton);
        mActionButton3 = rootView.findViewById(R.id.thirdButton);

        mPrevBtn = rootView.findViewById(R.id.btn_previous);
        mNextBtn = rootView.findViewById(R.id.btn_next);

        // Tapping the area around the card cancels the dialog.
        rootView.findViewById(R.id.in_app_outer_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        mProgressBar = rootView.findViewById(R.id.in_app_image_download_progress);
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        mMessageCounterTextView = rootView.findViewById(R.id.counter_textview);
        inAppButtonBackground = rootView.findViewById(R.id.btn_container);
        inAppScrollView = rootView.findViewById(R.id.in_app_scroll_view);


        // Next arrow, for example with three messages: from index 1 it moves to 2, the counter
        // shows 3 of 3, next is hidden and previous is shown. On the last page the bounds check
        // makes the tap do nothing.
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentMessageIndex+1 < mMetadataList.size()) {
                    mCurrentMessageIndex++;
                    downloadAndShow(mCurrentMessageIndex);
                    mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1, mMetadataList.size());
                    if (mCurrentMessageIndex == mMetadataList.size() - 1) {
                        mNextBtn.setVisibility(View.INVISIBLE);
                    }
                    mPrevBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // Mirror of the next arrow: moving back to index 0 hides previous, and any move back shows
        // next.
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentMessageIndex-1 >= 0) {
                    mCurrentMessageIndex--;
                    downloadAndShow(mCurrentMessageIndex);
                    mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1, mMetadataList.size());
                    if (mCurrentMessageIndex == 0) {
                        mPrevBtn.setVisibility(View.INVISIBLE);
                    }
                    mNextBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // Every optional view starts hidden until a downloaded message decides which ones to show.
        makeUIElementsInvisible();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whoever creates the fragment must put "metadataList" and "customMsg" in its arguments.
        // onCreate runs before onCreateDialog and onActivityCreated, so both fields are set before
        // the views use them.
        mMetadataList = getArguments().getParcelableArrayList("metadataList");
        mCustomMessage = (CustomMessage) getArguments().getSerializable("customMsg");

        // Cache of bitmaps
        pyzeImageCache = new PyzeImageCache();
        pyzeImageDownloader = new PyzeImageDownloader(new PyzeImageDownloader.OnImageLoaderListener() {

            @Override
            public void onError(PyzeImageDownloader.ImageError error) {
            }

            @Override
            public void onProgressChange(int progress) {

            }

            // Every finished bitmap is cached under its message index. It is drawn, and the
            // spinner hidden, only if that page is still current.
            @Override
            public void onComplete(Bitmap bitmap, int messageIndex) {
                pyzeImageCache.addBitmapToMemoryCache(String.valueOf(messageIndex), bitmap);
                if (messageIndex == mCurrentMessageIndex) {
                    mMainImage.setImageBitmap(bitmap);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStateFromActivity) {
        super.onActivityCreated(savedInstanceStateFromActivity);
        // Restores the page index after recreation; the arrows below follow the restored page.
        if (savedInstanceStateFromActivity != null) {
            mCurrentMessageIndex = savedInstanceStateFromActivity.getInt("index");
        }

        setCustomColorsIfProvided();

        // With zero or one message both arrows stay hidden. Otherwise the previous arrow is hidden
        // on the first page and the next arrow on the last.
        if (mMetadataList.size()<2) {
            mPrevBtn.setVisibility(View.INVISIBLE);
            mNextBtn.setVisibility(View.INVISIBLE);
        } else {
            mPrevBtn.setVisibility(mCurrentMessageIndex == 0 ? View.INVISIBLE : View.VISIBLE);
            mNextBtn.setVisibility(mCurrentMessageIndex == mMetadataList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }
        // The counter is one-based, so index 0 of 5 shows as 1 of 5.
        mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1, mMetadataList.size());
        downloadAndShow(mCurrentMessageIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims the activity behind the dialog to 70%. The transparent window background leaves
        // only the layout's own backgrounds visible.
        windowParams.dimAmount = 0.7f;
        window.setAttributes(windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void setCustomColorsIfProvided() {
        if (mCustomMessage != null) {
            // Counter text and both arrow icons share the custom navigation colour, with white
            // when it is missing or cannot be parsed.
            int customNavigationColor = validateAndParseColor(mCustomMessage.navigationBarColor, Color.WHITE);
            mMessageCounterTextView.setTextColor(customNavigationColor);
            mNextBtn.setColorFilter(customNavigationColor);
            mPrevBtn.setColorFilter(customNavigationColor);
        }
    }

    private void downloadAndShow(final int messageIndex) {
        // With an empty list nothing is requested, and the dialog keeps every optional view
        // hidden. messageIndex must be a valid position in the list.
        if (!mMetadataList.isEmpty()) {
            getMessageFromCacheOrDownload(mMetadataList.get(messageIndex), new OnMessageDownloadListener() {
                @Override
                public void onMessageDownloaded(Message message) {
                    // A message that arrives after the user has paged away is not shown.
                    if (messageIndex == mCurrentMessageIndex) {
                        populateViewsOnDialogue(message);
                    }
                }
            });
        }
    }

    private void populateViewsOnDialogue(final Message message) {

        // Resets visibility first, so views shown for the previous page do not stay visible for
        // this one.
        makeUIElementsInvisible();
        int template = -1;
        // Maps the template id to a number. An id not listed leaves -1, so the default branch
        // shows neither title nor image, only the body and buttons.
        switch (message.templateId) {
            case "p_temp_2":
                template = 2;
                break;
            case "p_temp_1":
                template = 1;
                break;
            case "p_temp_0":
                template = 0;
                break;
        }
        // Template 2 shows only the title in mTitleText. Template 1 shows the image with the title
        // in mTitleText1. Template 0 shows the image with the title in mTitleText.
        switch (template) {
            case 2:
                mTitleText.setVisibility(View.VISIBLE);

                mTitleText.setText(message.title);
                mTitleText.setTextColor(validateAndParseColor(message.templateData.titleColor, Color.BLACK));
                break;
            case 1:
                mMainImage.setVisibility(View.VISIBLE);
                mTitleText1.setVisibility(View.VISIBLE);
                mTitleText1.setText(message.title);
                mTitleText1.setTextColor(validateAndParseColor(message.templateData.titleColor, Color.BLACK));
                loadImage(message.templateData.imageUrl);
                break;
            case 0:
                mMainImage.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(message.title);
                mTitleText.setTextColor(validateAndParseColor(message.templateData.titleColor, Color.BLACK));
                loadImage(message.templateData.imageUrl);
                break;
            default:
                break;
        }

        mBodyText.setText(message.body);
        mBodyText.setTextColor(validateAndParseColor(message.templateData.msgColor, Color.BLACK));
        ((GradientDrawable)inAppScrollView.getBackground()).setColor(validateAndParseColor(message.templateData.canvasBackgroundColor, Color.WHITE));
        inAppButtonBackground.setBackgroundColor(validateAndParseColor(message.templateData.canvasBackgroundColor, Color.WHITE));

        // Buttons fall through so that every button up to the count is shown
        switch (message.templateData.buttons.size()) {
            // A count of 0 or more than three matches no case, so all three buttons stay hidden.
            case 3:
                mActionButton3.setVisibility(View.VISIBLE);
                mActionButton3.setText(message.templateData.buttons.get(2).title);
                mActionButton3.setTextColor(validateAndParseColor(message.templateData.buttons.get(2).titleColor, Color.WHITE));
                ((GradientDrawable) mActionButton3.getBackground()).setColor(validateAndParseColor(message.templateData.buttons.get(2).backgroundColor, Color.CYAN));

                mActionButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button numbers passed on are one-based; handleButtonClick subtracts one
                        // to find the button's title.
                        handleButtonClick(3, message.templateData.buttons.get(2).action, message);
                    }
                });
            case 2:
                mActionButton2.setVisibility(View.VISIBLE);

                mActionButton2.setText(message.templateData.buttons.get(1).title);
                mActionButton2.setTextColor(validateAndParseColor(message.templateData.buttons.get(1).titleColor, Color.WHITE));
                ((GradientDrawable) mActionButton2.getBackground()).setColor(validateAndParseColor(message.templateData.buttons.get(1).backgroundColor, Color.CYAN));

                mActionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonClick(2, message.templateData.buttons.get(1).action, message);
                    }
                });
            case 1:
                mActionButton1.setVisibility(View.VISIBLE);
                mActionButton1.setText(message.templateData.buttons.get(0).title);
                mActionButton1.setTextColor(validateAndParseColor(message.templateData.buttons.get(0).titleColor, Color.WHITE));
                ((GradientDrawable) mActionButton1.getBackground()).setColor(validateAndParseColor(message.templateData.buttons.get(0).backgroundColor, Color.CYAN));

                mActionButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonClick(1, message.templateData.buttons.get(0).action, message);
                    }
                });
                break;
        }
    }

    private void makeUIElementsInvisible() {
        mTitleText.setVisibility(View.GONE);
        mTitleText1.setVisibility(View.GONE);
        mMainImage.setVisibility(View.GONE);
        mActionButton1.setVisibility(View.GONE);
        mActionButton2.setVisibility(View.GONE);
        mActionButton3.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    private void getMessageFromCacheOrDownload(Metadata message, final OnMessageDownloadListener
            listener) {
        PyzeInAppMessagesManager.GetMessageListener callback;
        try {
            callback = new PyzeInAppMessagesManager.GetMessageListener() {
                @Override
                public void onMessageDownloaded(Message message) {
                    // The result is dropped if the hosting activity is gone or finishing, so views
                    // of a dismissed dialog are not touched.
                    if ((getActivity() != null) && !getActivity().isFinishing()) {
                        listener.onMessageDownloaded(message);
                    }
                }
            };
            // If getMessage throws PyzeException, the trace is printed and the listener is never
            // called, so that page stays blank.
            PyzeManager.getMessage(message.mid, message.cid, callback);
        } catch (PyzeException e) {
            e.printStackTrace();
        }
    }


    private void loadImage(String imageUrl) {
        // The cache key is the current page index, not the URL, so revisiting a page reuses its
        // bitmap. The download carries the same index so onComplete can check it.
        Bitmap bm = pyzeImageCache.getBitmapFromMemCache(String.valueOf(mCurrentMessageIndex));
        if (bm != null) {
            // we have the image in cache
            mProgressBar.setVisibility(View.GONE);
            mMainImage.setImageBitmap(bm);
        } else {
            // we dont have the image in cache
            mProgressBar.setVisibility(View.VISIBLE);
            mMainImage.setImageBitmap(null);
            pyzeImageDownloader.download(imageUrl, false, mCurrentMessageIndex);

        }
    }



    /**
     * Fires On In App Button Click
     */
    private void handleButtonClick(int buttonIndex, String deepLink, Message message) {
        // Links are handled in three ways. One containing "unique-id" keeps only the text after
        // its last '/' and opens nothing. One containing "wh=true" loses its last eight
        // characters, so "x?a=1&wh=true" becomes "x?a=1", and is sent as a webhook request. Any
        // other link is opened and its result recorded in the event.
        final String mid = message.metadata.mid;
        final String cid = message.metadata.cid;
        Context context = PyzeManager.getContext();

        // status stays false unless the third branch opens a link, including when the link is
        // empty.
        boolean status = false;
        try {
            JSONObject atts = new JSONObject();
            atts.put("cid", cid);
            atts.put("mid", mid);

            atts.put("btnId", Integer.toString(buttonIndex));

            atts.put("btnName", message.templateData.buttons.get(buttonIndex - 1).title);
            atts.put("action", "cta");

            if (!TextUtils.isEmpty(deepLink)) {
                if(deepLink.contains("unique-id")) {
                    deepLink = deepLink.substring(deepLink.lastIndexOf('/')+1);
                } else if(deepLink.contains("wh=true")) {
                    deepLink = deepLink.substring(0, deepLink.length() - 8);
                    PyzeInAppMessagesManager.getInstance().makeWebHookRequest(getActivity(), deepLink);
                } else {
                    status = Utility.openDeepLink(getActivity(), deepLink);
                    // The attribute holds the ordinal of the success or failure constant as a
                    // string.
                    atts.put("deeplink", status ? String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkCallSuccessfull.ordinal()) :
                            String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkCallFailed.ordinal()));
                }
            }

            CommonModel model = CommonModel.getInstanceForType(context, "event");
            JSONObject jo = model.toJson(context);

            jo.put("event", "Reach out action taken");
            jo.put("attributes", atts);

            final String action = deepLink;
            // On a successful response, the time of the post is stored under "n-msSince1970" in
            // the preferences. On a null or failed response, only an error is logged.
            PyzePost.save(PyzeManager.getContext(), "n", jo, new
                    PyzePost.PyzeServiceResponseListener() {

                        @Override
                        public void handleResponse(PyzeRestAPIResponse response) {
                            if (response == null || response.isFailed()) {
                                Log.e("Some problem occured. Please follow the setup instructions.");
                                return;
                            }
                            PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putLong
                                    ("n-msSince1970", System.currentTimeMillis()).apply();
                            if (response.getStatusCode() > 0) {
                                Log.d("In app acknowledge success for action: " + action + " status code:" +
                                        response.getStatusCode());
                            }
                        }

                    }
                    ,
                    false
            );


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The status report runs even when building the event threw JSONException. It carries the
        // link after any trimming above.
        Pyze.InAppStatus inAppStatus = new Pyze.InAppStatus();
        inAppStatus.mId = mid;
        inAppStatus.cId = cid;
        inAppStatus.buttonId = buttonIndex;
        inAppStatus.title = message.title;
        inAppStatus.deeplinkUrl = deepLink;
        inAppStatus.status = status;
        PyzeManager.onInAppButtonClicked(inAppStatus);
    }

    /**
     * Empty or null strings and strings Color.parseColor rejects all return the default, with a
     * log line for the rejected ones. For example, "#FF0000" gives red.
     */
    private int validateAndParseColor(String colorString, int defaultColor) {
        // A missing or empty colour takes the default as well.
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException iae) {
            Log.e("Invalid color passed, assigning default color");
            return defaultColor;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, so a recreated dialog opens on the same page with
        // matching arrows.
        outState.putInt("index", mCurrentMessageIndex);
    }

    public interface OnButtonClickListener {
        void onButtonClicked(Pyze.InAppStatus inAppStatus);
    }
}
