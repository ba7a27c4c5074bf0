/*
 * Popup menu tied to one anime entry that adds it to one of the signed-in user's lists. Each click
 * first refreshes the session and stops with an error toast if nobody is signed in. Otherwise it
 * sends an insert for the chosen list with the user's uid and the entry's slug, and the matching
 * show*Result method turns the asynchronous result into a toast.
 */
package app.ui.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;
import app.models.AnimeModel;
import app.models.OperationResult;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

public class AnimeOptionsMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener
{

	private final Context context;
	private final AnimeModel animeEntry;
	private final AuthSession userSession;
	/**
	 * Created on the first signed-in click and reused after that.
	 */
	private AnimeRequests animeListClient;

	public AnimeOptionsMenu(Context context, View anchor, AnimeModel animeEntry)
	{
		super(context, anchor);
		this.context = context;
		this.animeEntry = animeEntry;
		this.userSession = new AuthSession();

		getMenuInflater().inflate(R.menu.anime_options, getMenu());
		setOnMenuItemClickListener(this);
	}

	/**
	 * A missing message falls back to a generic insert error; otherwise success uses the warning
	 * style and failure the normal style. The on-hold and completed variants follow the same
	 * rules.
	 */
	private void showAddResult(OperationResult result)
	{
		Toast toast;
		if(result.getMessage() == null)
		{
			toast = ToastUtils.normal(context,context.getString(R.string.error_happened_in_insert_data));
		}
		else
		{
			toast = result.isSuccess() ? ToastUtils.warning(context, result.getMessage()) : ToastUtils.normal(context, result.getMessage());
		}

		toast.show();
	}

	private void showOnHoldResult(OperationResult result)
	{
		Toast toast;
		if(result.getMessage() == null)
		{
			toast = ToastUtils.normal(context,context.getString(R.string.error_happened_in_insert_data));
		}
		else
		{
			toast = result.isSuccess() ? ToastUtils.warning(context, result.getMessage()) : ToastUtils.normal(context, result.getMessage());
		}

		toast.show();
	}

	private void showCompletedResult(OperationResult result)
	{
		Toast toast;
		if(result.getMessage() == null)
		{
			toast = ToastUtils.normal(context,context.getString(R.string.error_happened_in_insert_data));
		}
		else
		{
			toast = result.isSuccess() ? ToastUtils.warning(context, result.getMessage()) : ToastUtils.normal(context, result.getMessage());
		}

		toast.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Refreshed on every click, so a sign-in or sign-out since the menu was built is seen.
		userSession.refreshUser();
		if(!userSession.isSignedIn())
		{
			ToastUtils.error(context, context.getString(R.string.you_have_to_login_first)).show();
			// Returning false reports the click as unhandled.
			return false;
		}
		if(animeListClient == null)
			animeListClient = new AnimeRequests(context);

		int itemId = item.getItemId();

		if(item.getItemId() == R.id.anime_options_add_to_currently_watching)
		{
			animeListClient.insertCurrentlyWatching(
					userSession.getUid(),
					animeEntry.getSlug(),
					operationResult -> {
						showAddResult(operationResult);
					}
			);
		}
		else if(itemId == R.id.anime_options_add_to_on_hold)
		{
			animeListClient.insertOnHold(
					userSession.getUid(),
					animeEntry.getSlug(),
					operationResult -> {
						showOnHoldResult(operationResult);
					}
			);
		}
		else if(itemId == R.id.anime_options_add_to_animes_completed)
		{
			animeListClient.insertCompleted(
					userSession.getUid(),
					animeEntry.getSlug(),
					operationResult -> {
						showCompletedResult(operationResult);
					}
			);
		}

		// Any other item id sends nothing but is still reported as handled.
		return true;
	}
}
