package it.gardevel.mt.ui.fragment.search;

/**
 * Container class that describes how the SearchView must be set up upon startup
 */
public class SearchViewStartupParameters {

    /**
     * Each of these enums forces an element on (Always), off (Never), or leaves the choice to
     * Auto, which is every field's default.
     */
    public static enum ShowFiltersButtonState
    {
        Always,
        Never,
        Auto
    }

    public static enum ShowAroundMeSwitchState
    {
        Always,
        Never,
        Auto
    }

    public static enum ShowCallCenterButtonState
    {
        Always,
        Never,
        Auto
    }

    public static enum ActivateAroundMeSwitchOnStartupState
    {
        Always,
        Never,
        Auto
    }

    public String objectType = "";                                              // String identifying the type of the object to search, empty to search for all types of objects
    public String objectCategory1 = "";                                         // Parent category of objectCategory2 AND objectCategory3 (if any category must be selected). It is pointless (and actually counterproductive) to specify objectCategory1 if objectCategory2 and objectCategory3 are both set
    public boolean filterItinerariesForSightSeeing = false;                     // For itineraries, if this is true then displayedItineraryTypes is forced to include itineraries of type Sightseeing only, if false then displayedItineraryTypes is forced to include itineraries of all types but sightseeing i.e. of type Normal and EuroVelo8.
    public boolean allowFilteringForEuroVelo8 = false;                          // Display option to display all itineraries or itineraries of EuroVelo8 only
    /**
     * Shown unless explicitly turned off.
     */
    public boolean showSearchHeader = true;
    public ShowFiltersButtonState showFiltersButtonState = ShowFiltersButtonState.Auto;
    public ShowAroundMeSwitchState showAroundMeSwitchState = ShowAroundMeSwitchState.Auto;
    public ShowCallCenterButtonState showCallCenterButtonState = ShowCallCenterButtonState.Auto;
    public ActivateAroundMeSwitchOnStartupState activateAroundMeSwitchOnStartupState = ActivateAroundMeSwitchOnStartupState.Auto;

    /**
     * By default, tapping a result pushes that object's fragment.
     */
    public SearchView.ItemClickAction itemClickAction = SearchView.ItemClickAction.PushObjectFragment;

    /**
     * Null means no description was given.
     */
    public String description = null;                                           // Description (optional)
}
