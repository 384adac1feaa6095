/*
 * Stand-in for the Android support library's fragment class that the project calls by its shrunk
 * name android.support.v4.app.e, whose place it takes. Written from the project's calls: a Fragment,
 * which KeymapFragment extends.
 */
package android.support.v4.app;

public class e extends Fragment {
}
