package branobex.connector.activedirectory;

import java.util.concurrent.Callable;

/**
 * Lets a membership iterator be prepared on an executor. The Future then yields the same iterator,
 * already loaded.
 */
public class GroupMembershipAggregator implements Callable<MembershipIterator> {
    private MembershipIterator _membershipIterator;

    /**
     * Creates an aggregator for the given membership iterator.
     * @param membershipIterator iterator whose membership is preloaded by call()
     */
    public GroupMembershipAggregator(MembershipIterator membershipIterator) {
        _membershipIterator = membershipIterator;
    }


    /**
     * Initializes the iterator and preloads its group membership.
     * @return the prepared MembershipIterator
     * @throws Exception
     */
    @Override
    public MembershipIterator call() throws Exception {
        // init() must run before preloadMembership(). Any exception from either propagates to the
        // Future.
        _membershipIterator.init();
        _membershipIterator.preloadMembership(false);

        return _membershipIterator;
    }
}
