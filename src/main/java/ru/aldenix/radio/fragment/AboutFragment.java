/*
 * Shows an about screen with version, site and e-mail text, and handles four buttons. They open an
 * e-mail draft, the rating flow, a share sheet with the app's market link, and the privacy policy
 * page in a viewer. The fragment itself is the click listener for all four buttons and picks the
 * action by view id, using the context saved in onAttach.
 */
package ru.aldenix.radio.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.aldenix.radio.R;
import ru.aldenix.radio.util.AnalyticUtil;
import ru.aldenix.radio.util.MainUtil;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach, so it is available to onClick while the fragment is attached.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView tvVersion = view.findViewById(R.id.app_version);
        TextView tvSite = view.findViewById(R.id.app_site);
        TextView tvEmail = view.findViewById(R.id.app_email);
        Button btnWriteUs = view.findViewById(R.id.write_us_btn);
        Button btnRateUs = view.findViewById(R.id.rate_us_btn);
        Button btnShareUs = view.findViewById(R.id.share_us_btn);
        Button btnPrivacyPolicy = view.findViewById(R.id.privacy_policy_btn);

        tvVersion.setText(String.format(Locale.getDefault(), "%s (%d)", "1.8", 18));
        tvSite.setText("http://station.example");
        tvEmail.setText("support@station.example");

        btnWriteUs.setOnClickListener(this);
        btnRateUs.setOnClickListener(this);
        btnShareUs.setOnClickListener(this);
        btnPrivacyPolicy.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.write_us_btn:
                // The subject combines the app name with the same version text shown on screen.
                String subject = String.format(Locale.getDefault(), "%s %s (%d)",
                        getString(R.string.app_name), "1.8", 18);
                MainUtil.email(context, "support@station.example", subject, "");
                break;
            case R.id.rate_us_btn:
                MainUtil.rateUs(getActivity());
                break;
            case R.id.share_us_btn:
                // requireActivity throws if the fragment is no longer attached to an activity.
                MainUtil.shareData(context, getString(R.string.app_name), MainUtil.getAppMarketUrl(requireActivity()));
                break;
            case R.id.privacy_policy_btn:
                Uri uri = Uri.parse("http://station.example/privacy_policy?android");
                // startActivity throws when no installed app can handle the view intent; the error
                // is shown as a toast and logged instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    MainUtil.showToast(context, getString(R.string.error, 543442), false);
                    AnalyticUtil.logException(e);
                }
                break;
            default:
                break;
        }
    }
}
