package app.equalizer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nornerel.rmusicplayer.R;

/**
 * Display a certain error if something went wrong.
 */
public class ErrorMessageFragment extends Fragment {

    /**
     * Argument keys for the fragment's Bundle; newInstance and newInstanceWithColor store under
     * the same keys that onCreate and onCreateView read.
     */
    private static String errorMessageArg = "_error_message_arg_";
    private static String messageColorArg = "_message_text_color_arg_";

    private String errorMessage;

    /**
     * The message travels in the arguments Bundle rather than a constructor, so the fragment can
     * be rebuilt with it when the system recreates it.
     */
    public static ErrorMessageFragment newInstance(String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString(errorMessageArg, errorMessage);
        ErrorMessageFragment errorMessageFragment = new ErrorMessageFragment();
        errorMessageFragment.setArguments(bundle);
        return errorMessageFragment;
    }

    /**
     * textColor is treated as a color resource id, not a packed color value, because onCreateView resolves
     * it through the context before applying it.
     */
    public static ErrorMessageFragment newInstanceWithColor(String errorMessage, int textColor) {
        Bundle bundle = new Bundle();
        bundle.putString(errorMessageArg, errorMessage);
        bundle.putInt(messageColorArg, textColor);
        ErrorMessageFragment errorMessageFragment = new ErrorMessageFragment();
        errorMessageFragment.setArguments(bundle);
        return errorMessageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, errorMessage stays null and the layout's own text is left unchanged.
        if (getArguments() != null) {
            errorMessage = getArguments().getString(errorMessageArg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_error_message, container, false);
        TextView textView = rootView.findViewById(R.id.message);
        // The color is applied only when the key was set, so a fragment made by newInstance keeps
        // the layout's text color.
        if (getArguments() != null && getArguments().containsKey(messageColorArg)) {
            int textColorId = getArguments().getInt(messageColorArg);
            textView.setTextColor(ContextCompat.getColor(getContext(), textColorId));
        }
        if (errorMessage != null) {
            textView.setText(errorMessage);
        }
        return rootView;
    }
}
