package app.tasks;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's own screens (written for the build: the first commit names it as
 * app.tasks.BaseActivity and base.BaseActivity but holds no file of it). The screens use only the
 * AppCompat activity API through it.
 */
public class BaseActivity extends AppCompatActivity {
}
