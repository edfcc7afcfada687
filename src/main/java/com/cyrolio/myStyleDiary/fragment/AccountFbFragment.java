/*
 * Shows the Facebook profile picture and name for the active Facebook session. onCreateView clears
 * the name and, if a session is open, sends an asynchronous me request. Its callback fills the
 * picture view and, while the fragment is still attached, the name text. The callback drops the
 * reply if the active session has changed in the meantime. REST results are not used.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

public class AccountFbFragment extends MSDFragment {

    private ProfilePictureView profilePictureView;
    private TextView userNameView;

    @Override
    public void onRestResult(boolean success, String method, String provider, Bundle extras) {
        // We don't expect anything here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_fb, container, false);
        int backgroundId = Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BACKGROUND", "theme_cyan"));
        view.findViewById(R.id.header).setBackgroundResource(backgroundId);
        profilePictureView = (ProfilePictureView) view.findViewById(R.id.avatar);
        userNameView = (TextView) view.findViewById(R.id.name);
        // Cleared so no name shows until the request answers, or at all if no session is open.
        userNameView.setText("");

        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A reply for a session that has since been replaced or closed is ignored.
                    if (session == Session.getActiveSession()) {
                        if (user != null) {
                            profilePictureView.setProfileId(user.getId());
                            // getResources needs an attached fragment, so the name is set only
                            // while added; the picture is set either way.
                            if (isAdded()) {
                                userNameView.setText(getResources().getString(R.string.account_facebook, "\n" + user.getName()));
                            }
                        }
                    }
                }
            });
            Request.executeBatchAsync(request);
        }

        return view;
    }

}
