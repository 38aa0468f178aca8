package bradatec.gayde.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by GcmMessageService as a notification target or parent stack. Its screen is not part of
 * this code.
 */
public class InboxActivity extends AppCompatActivity {
}
