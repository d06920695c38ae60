/*
 * Builds the sliding-menu page that leads to the QR scanner: a header with a back button and
 * title, plus a scan button. Creating the fragment clears the recommend flag in the shared
 * application data. The scan button opens CaptureActivity only for a logged-in user and otherwise
 * shows a toast and opens the login screen with a slide-up transition, while the back button
 * toggles the main activity's sliding menu through its static field instead of popping the
 * fragment.
 */
package cn.talvora.easyanywhere.module.quickmark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;

public class ContentQrCode extends Fragment implements TalvoRaContants {

    private View viewQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs every time the fragment is created, not only on its first display.
        ApplicationTalvoRa application = ApplicationTalvoRa.getInstance();
        application.getData().setRecommend(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against the container.
        viewQrCode = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_qrcord, null);
        View btnBack = viewQrCode.findViewById(R.id.sys_header_left_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityMain.mSlidingMenu.toggle(false);
                                            }
                                        }
        );
        //二维码
        TextView tmpTextView = (TextView) viewQrCode.findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText("二维码");

        View scanButton = viewQrCode.findViewById(R.id.qrcord_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A user id above zero counts as logged in; zero or a negative id sends the user
                // to the login screen.
                if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), ActivityUserCenterLogin.class));
                    // These animations apply only to the transition into the login screen, not to
                    // the scanner launch.
                    getActivity().overridePendingTransition(
                            R.anim.push_up_in, R.anim.push_keep_background_out);
                }
            }
        });

        return viewQrCode;
    }
}
