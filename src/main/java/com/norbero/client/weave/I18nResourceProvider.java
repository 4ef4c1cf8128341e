/*
 * Publishes to the provider context, under "i18n.resources", the resource map that
 * I18nResourcesManager merges for the current user's locale.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.util.Locale;
import java.util.Map;

class I18nResourceProvider implements IInitProvider {

	private final I18nResourcesManager resourceManager;

	public I18nResourceProvider (I18nResourcesManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	@Override
	public void populate(IProviderContext context)
			throws ProvisioningException {
		
		User user = UserHolder.getUser();
		Locale locale = user.getLocale();
		
		// Locale-neutral entries come first, with the entries of more specific locales layered on
		// top.
		Map<String, String> resources = resourceManager.getResources(locale);
		context.add("i18n.resources", resources);
	}

}
