/*
 * Adds manual-news behaviour to the news interaction flow. It counts how often a context is opened
 * and records the position of the last creative shown in order, so that the upcoming creative
 * moves through the handler list and wraps around. When the news closes, it starts preparing the
 * next creative's button, and it sends button impressions and clicks to the backend. The ordering
 * state lives on ManualNewsContext and is written only through ManualNewsManager setters. shown,
 * closed and the getUpcoming methods all read it through findNextCreativeHandler. Each override
 * calls super first and returns false, skipping its own work, when the context is invalid.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.List;

import org.springframework.util.Assert;

public class ManualNewsInteraction extends NewsInteraction {

    public boolean buttonTextureLoadFailed(NewsContext context, ManualNewsButtonHandler handler) {
        Logger.debug(TAG, "News UI button texture loading failed handler: " + handler);
        // The assertion runs before the context check, so a handler that does not belong to the
        // context throws even when the context is valid.
        validateNewsButtonHandler(context, handler);
        boolean validContext = getNewsManager().validateNewsContext(context);
        ((ManualNewsEventReporter)getNewsEventReporter()).onButtonTextureError(context, handler, validContext);        
        // The return value tells the caller whether the context is still valid. The same flag is
        // recorded in the texture error event.
        return validContext;
    }
    
    @Override
    public boolean opened(NewsContext context) {
        boolean validContext = super.opened(context);
        if(!validContext) {
            return false;
        }        
        ManualNewsManager manager = (ManualNewsManager)getNewsManager();
        ManualNewsContext mcontext = (ManualNewsContext)context;
        // The count is incremented through the manager instead of on the context directly, so the
        // manager stays the only writer of this state.
        manager.setContextOpenCount(mcontext, mcontext.getOpenCount() + 1);
        return true;
    }

    @Override
    public boolean shown(NewsContext context, NewsCreativeHandler handler) {
        boolean validContext = super.shown(context, handler);
        if(!validContext) {
            return false;
        }
        ManualNewsData mdata = (ManualNewsData)context.getData();
        // Under the NONE policy the position is never advanced, so getUpcomingCreativeHandler
        // keeps returning the first creative.
        if(mdata.getShowPolicy() != ManualNewsShowPolicy.NONE) {
            ManualNewsContext mcontext = (ManualNewsContext)context;
            NewsCreativeHandler nextHandler = findNextCreativeHandler(mcontext);
            // The position advances only when the shown creative is the expected next one, or when
            // the list has run out (null). Example with positions 1,2,3 and last = 1: next is 2,
            // so showing 2 sets last = 2, while showing 3 leaves it at 1. With last = 3 the next
            // is null, so showing 1 resets last to 1 and makes 2 next.
            if( nextHandler == handler || nextHandler == null) {
                ManualNewsManager manager = (ManualNewsManager)getNewsManager();
                manager.setContextLastNextShownCreativePosition(mcontext, handler.getCreativeData().getPosition());
            }
        }
        return true;
    }
    
    @Override
    public boolean closed(NewsContext context) {
        boolean validContext = super.closed(context);
        if(!validContext) {
            return false;
        }
        // After closing, the button for the creative that will show next starts preparing, so it
        // can be ready by the next open.
        ManualNewsButtonHandler handler = getUpcomingButtonHandler(context);
        if(handler != null) {
            ManualNewsContext mcontext = (ManualNewsContext)context;
            mcontext.getButtonsPreparer().startPreparingHandlerForShow(handler, null);
        }
        return true;
    }
    
    protected int validateNewsButtonHandler(NewsContext context, ManualNewsButtonHandler handler) {
        ManualNewsContext mcontext = (ManualNewsContext)context;
        // indexOf uses equals(). Spring's Assert.isTrue throws IllegalArgumentException when the
        // handler is not in the preparer's list.
        int handlerI = mcontext.getButtonsPreparer().getButtonHandlers().indexOf(handler);
        Assert.isTrue(handlerI != -1, String.format("Handler %s not found in context %s", handler, context));
        return handlerI;
    }

    
    @Override
    public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context) {
        ManualNewsData mdata = (ManualNewsData)context.getData();
        List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();
        NewsCreativeHandler nextHandler;
        if(mdata.getShowPolicy() == ManualNewsShowPolicy.NONE) {
            // The handler list must not be empty here, or get(0) throws IndexOutOfBoundsException.
            nextHandler = handlers.get(0);
        } else {
            ManualNewsContext mcontext = (ManualNewsContext)context;
            nextHandler = findNextCreativeHandler(mcontext);
            // A null result means the last creative was already shown, so the rotation wraps back
            // to the first.
            if(nextHandler == null) {
                nextHandler = handlers.get(0);
            }
        }
        return nextHandler;
    }
    
    public ManualNewsButtonHandler getUpcomingButtonHandler(NewsContext context) {
        ManualNewsContext mcontext = (ManualNewsContext)context;
        NewsCreativeHandler handler;
        handler = getUpcomingCreativeHandler(context);
        // The upcoming creative's data must be a ManualNewsCreativeData, or this cast throws
        // ClassCastException.
        return mcontext.getButtonsPreparer()
                .getButtonHandler((ManualNewsCreativeData)handler.getCreativeData());
    }

    public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext context) {
        ManualNewsButtonHandler handler = getUpcomingButtonHandler(context);
        ManualNewsContext mcontext = (ManualNewsContext)context; 
        // Before the first open, a button is recommended only once it is done. After the first
        // open it is returned whatever its state.
        if(  mcontext.getOpenCount() > 0 ||  handler.isDone() == true) {
            return handler;
        } else {
            return null;
        }
    }
    
    
    protected NewsCreativeHandler findNextCreativeHandler(ManualNewsContext context) {
        List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();
        // A stored position of 0 is taken to mean nothing has been shown yet, so the first
        // creative is next.
        if(context.getLastNextShownCreativePosition() == 0) {
            return handlers.get(0);
        } else {
            // This is a linear search by position. With positions [1,2,3], last = 2 returns the
            // handler at 3, last = 3 returns null, and last = 7 matches nothing and falls through
            // to the first handler.
            for(int i=0; i<handlers.size(); i++) {
                NewsCreativeHandler h = handlers.get(i);
                if(h.getCreativeData().getPosition() ==  context.getLastNextShownCreativePosition()) {
                    if(i == handlers.size() - 1) {
                        // Last one was shown, no next handler
                        return null;
                    } else {
                        return handlers.get(i + 1);
                    }
                }
            }
            // Last shown position not found, start over
            return handlers.get(0);
        }
    }
    
    public void buttonShown(ManualNewsButtonHandler handler) {
        // A creative without an impression URL has nothing to track, so the manager state is left
        // untouched as well.
        if(handler.getCreativeData().getButtonImpressionUrl() == null) {
            return;
        }
        ManualNewsManager manager = (ManualNewsManager)getNewsManager();
        // The manager decides whether this impression counts, and the backend is called only when
        // it does.
        boolean validImpression = manager.setButtonImpression(handler);
        if(validImpression) {
            makeImpressionToBackend(handler.getCreativeData().getButtonImpressionUrl());
        }
    }
    
    public void buttonClicked(ManualNewsButtonHandler handler) {
        // Unlike impressions, a click goes to the backend every time, with no manager check.
        if(handler.getCreativeData().getButtonClickUrl() == null) {
            return;
        }
        makeClickToBackend(handler.getCreativeData().getButtonClickUrl());
    }
    
    @Override
    public void dumpAllStatus() {
        Logger.info(TAG, "Manual news ready: " + getNewsManager().isNewsReady());
        // The current context may be null when no news is loaded, and this is handled just below.
        ManualNewsContext mcontext = (ManualNewsContext)getNewsManager().getCurrentNewsContext();
        if(mcontext == null) {
            Logger.warning(TAG, "No context");
            return;
        }
        Logger.info(TAG, "Open count: " + mcontext.getOpenCount());
        Logger.info(TAG, "Last next-shown creative position: " + mcontext.getLastNextShownCreativePosition());
        Logger.info(TAG, "Upcoming creative: " + getUpcomingCreativeHandler(mcontext));
        Logger.info(TAG, "Upcoming button: " + getUpcomingButtonHandler(mcontext));
        List<NewsCreativeHandler> chs = mcontext.getPreparer().getCreativeHandlers();
        if(chs == null || chs.size() == 0) {
            Logger.warning(TAG, "No creative handlers");
        } else {
            for(NewsCreativeHandler h: chs) {
                dumpCreativeHandlerStatus(h);
            }
        }
        List<ManualNewsButtonHandler> bhs = mcontext.getButtonsPreparer().getButtonHandlers();
        if(bhs == null || bhs.size() == 0) {
            Logger.warning(TAG, "No button handlers");
        } else {
            for(ManualNewsButtonHandler h: bhs) {
                dumpButtonHandlerStatus(h);
            }
        }
    }
    
    public void dumpButtonHandlerStatus(ManualNewsButtonHandler handler) {
        Logger.info(TAG, "Checking button handler: " + handler);
        ManualNewsCreativeData data = handler.getCreativeData();
        Logger.info(TAG, "* Data: " + data);
        Logger.info(TAG, "* Button Image Url: " + data.getButtonImageUrl());
        if(handler.isReady()) {
            Logger.info(TAG, "** Ready");
            // Integer division truncates the size, so 1500 bytes prints as 1 kB. A ready handler
            // is expected to hold image data and a cache.
            Logger.info(TAG, String.format("*** Cache: %d kB %s", 
                    handler.getButtonImageData().length / 1024,
                    handler.getButtonImageHandler().getCache().getFilePath()));
        } else if(handler.isPreparing()){
            Logger.warning(TAG, "** Preparing...");
        } else {
            Logger.warning(TAG, "** Not prepared / Error");
        }
    }

    @Override
    protected String adjustBackendLink(String link) {
        String adjustedLink = super.adjustBackendLink(link);
        // The placement parameter is appended only when non-classic mode is on and a placement id
        // is set, and the id is lowercased. The separator comes from the unadjusted link: "?" when
        // it has no "?", otherwise "&". For example, "/a" with placement "Main" becomes the
        // adjusted link plus "?o=main".
        if(nonClassicEnabled && placementId != null) {
            String sep = "&";
            if(!link.contains("?"))
                sep = "?";
            StringBuilder sb = new StringBuilder(adjustedLink);
            sb.append(sep).append("o=").append(placementId.toLowerCase());
            adjustedLink = sb.toString();
        }
        return adjustedLink;
    }
}
