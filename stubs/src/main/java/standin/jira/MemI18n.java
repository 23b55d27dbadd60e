// Stand-in Jira/SAL: I18nResolver and I18nHelper.BeanFactory over the plug-in's i18n resources (standin.I18n).
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import standin.I18n;

public final class MemI18n implements I18nResolver, I18nHelper.BeanFactory {
    @Override public String getText(String key) { return I18n.text(key); }
    @Override public String getText(String key, Serializable... arguments) { return I18n.text(key, (Object[]) (arguments == null ? new Serializable[0] : arguments)); }
    @Override public I18nHelper getInstance(ApplicationUser user) { return new I18nBean(user); }
    /**
     * The locale is ignored here, unlike Jira, which gives text in the locale asked for.
     */
    public I18nHelper getInstance(java.util.Locale locale) { return new I18nBean(null); }
}
