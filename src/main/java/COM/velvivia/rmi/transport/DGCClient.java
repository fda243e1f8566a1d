/*
 * Runs one daemon thread per remote Endpoint that keeps leases on remote objects this VM holds
 * references to. References come in through get_surrogate, either leased at once with a dirty call
 * or parked in a table until dirty_call confirms them. Each leased LiveRef is watched by a weak
 * reference; once it is garbage collected, its ObjID is queued for a clean call. The thread loop
 * waits on the reference queue, sends pending clean calls, renews leases at half their lifetime,
 * and removes the client from the shared map once it tracks nothing and no caller is about to use
 * it.
 */
package COM.velvivia.rmi.transport;

import COM.velvivia.pvm.VM;
import COM.velvivia.rmi.dgc.DGCImpl_Stub;
import COM.velvivia.rmi.server.UnicastRef;
import COM.velvivia.rmi.server.UnicastRef2;
import COM.velvivia.rmi.util.RMIUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.rmi.dgc.DGC;
import java.rmi.dgc.Lease;
import java.rmi.dgc.VMID;
import java.rmi.server.ObjID;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DGCClient extends Thread {
    private final Endpoint                  _endpoint;
    /**
     * Maps ObjID to a weak Ref for references whose dirty call succeeded.
     */
    private final HashMap                   _oid_table;
    private final ReferenceQueue            _ref_queue;
    private final DGC                       _dgcimpl;
    private final ArrayList                 _clean_list;
    /**
     * Maps ObjID to a strongly held LiveRef read without an immediate dirty call, waiting for
     * _new_dirty_call.
     */
    private final HashMap                   _dirty_table;
    /**
     * Uptime at which the next lease renewal is due; -1 tells the thread loop to stop.
     */
    private long                            _dirty_expiration;
    private long                            _retry_interval;
    private VMID                            _vmid;
    /**
     * Counts callers that have found this client in the map but not yet entered its instance
     * method, so the thread does not remove the client from the map while a caller is between the
     * two steps.
     */
    private int                             _pending; 
    /**
     * Latest uptime any granted lease covers; past it the thread may end.
     */
    private long                            _max_expiration;

    private static HashMap                  _dgc_client_map = new HashMap();
    /**
     * Sequence numbers are shared by all clients and increase from Long.MIN_VALUE.
     */
    private static long                     _sequence_number = Long.MIN_VALUE;

    private final static ObjID[]    EMPTY_OBJID = {};
    private final static long       MAX_DGC_INTERVAL = 30758400000L;
    private final static long       MIN_RETRY_INTERVAL = 1000L;

    /**
     * Remembers the ObjID so that, once the referent is collected and the Ref comes off the queue,
     * the id to clean is still known.
     */
    private static class Ref extends WeakReference {
        public ObjID                _oid;

        Ref(ObjID id, Object referent, ReferenceQueue queue) {
            super(referent, queue);
            _oid = id;
        }
    }

    private static class CleanListEntry {
        public ObjID[]                  _ids;
        public long                     _sqn;
        public boolean                  _strong;

        public CleanListEntry(ObjID[] ids, long sqn, boolean strong) {
            this._ids = ids;
            this._sqn = sqn;
            this._strong = strong;
        }
    }

    private DGCClient(Endpoint endpoint) {
        super(RMIUtil.getRMIThreadGroup(), "CleanupDaemon-" + endpoint);
        AccessController.doPrivileged(RMIUtil.setCCLAction(this, (ClassLoader) AccessController.doPrivileged(RMIUtil.getSysLoaderAction())));
        _endpoint = endpoint;
        LiveRef ref = new LiveRef(RMIUtil.getDGCObjID(), endpoint, true);
        // Endpoints with a custom client or server socket factory get a UnicastRef2 stub; all
        // others get a plain UnicastRef.
        if(endpoint instanceof TCPEndpoint && (((TCPEndpoint)endpoint).getRMIClientSocketFactory() != null || ((TCPEndpoint)endpoint).getRMIServerSocketFactory() != null)) {
            _dgcimpl = new DGCImpl_Stub(new UnicastRef2(ref));
        }
        else {
            _dgcimpl = new DGCImpl_Stub(new UnicastRef(ref));
        }
        _oid_table = new HashMap();
        _ref_queue = new ReferenceQueue();
        _clean_list = new ArrayList();
        _dirty_table = new HashMap();
        // No lease is held yet, so the first renewal is put as far off as the loop allows.
        _dirty_expiration = VM.upTimeMillis() + MAX_DGC_INTERVAL;
        _retry_interval = MIN_RETRY_INTERVAL;
        setDaemon(true);
        // The thread starts before the constructor's caller has put this client in the map; run's
        // first wait lets that finish.
        start();
    }

    public void run() {
        // Each pass waits for collected references up to the next deadline, sends queued cleans,
        // and renews leases only if every clean went out; a failed clean returns its retry time as
        // the next deadline instead.
        for(long time = VM.upTimeMillis() + MAX_DGC_INTERVAL;time > 0;) {
            _collect_refs(_get_period(time));
            time = _flush_clean_list();
            if(time == 0L) {
                time = _renew_leases();
            }
            synchronized(this) {
                // Past the last lease the thread quits, but with callers pending it loops again so
                // their dirty calls still get a live thread.
                if(VM.upTimeMillis() > _max_expiration) {
                    synchronized(_dgc_client_map) {
                        if(_pending != 0) {
                            continue;
                        }
                        _dgc_client_map.remove(_endpoint);
                    }
                    break;
                }
            }
        }
    }

    public static void dirty_call(ObjID[] ids, Endpoint endpoint) {
        HashMap hashmap;
        DGCClient dgcclient;
        synchronized(hashmap = _dgc_client_map) {
            dgcclient = (DGCClient)hashmap.get(endpoint);
            // A client whose thread has ended is replaced, so a stopped client never receives new
            // references.
            if(dgcclient == null || !dgcclient.isAlive()) {
                dgcclient = new DGCClient(endpoint);
                hashmap.put(endpoint, dgcclient);
            }
            dgcclient._pending++;
        }
        dgcclient._new_dirty_call(ids);
    }

    public static LiveRef get_surrogate(ObjID id, Endpoint endpoint, boolean flag) {
        HashMap hashmap;
        DGCClient dgcclient;
        synchronized(hashmap = _dgc_client_map) {
            dgcclient = (DGCClient)hashmap.get(endpoint);
            if(dgcclient == null || !dgcclient.isAlive()) {
                dgcclient = new DGCClient(endpoint);
                hashmap.put(endpoint, dgcclient);
            }
            dgcclient._pending++;
        }
        return dgcclient._get_surrogate(id, flag);
    }

    /**
     * Reads the map size without holding the map's lock.
     */
    static boolean anyLiveDGCClients() {
        if(_dgc_client_map.size() == 0) {
            return false;
        }
        return true;
    }

    private boolean _clean_wrapper(ObjID[] ids, long SeqNum, VMID vmid, boolean strong) {
        try {
            _dgcimpl.clean(ids, SeqNum, vmid, strong);
        }
        catch(RemoteException remoteexception) {
            return false;
        }
        return true;
    }

    /**
     * With millis of zero the queue is only polled, so an overdue deadline never blocks. All
     * references already queued are batched into one weak clean call.
     */
    private void _collect_refs(long millis) {
        Ref ref = null;
        if(millis > 0L) {
            try {
                ref = (Ref)_ref_queue.remove(millis);
            }
            catch(InterruptedException interruptedexception) {}
        }
        else {
            ref = (Ref)_ref_queue.poll();
        }
        if(ref != null) {
            ArrayList arraylist = new ArrayList();
            do {
                arraylist.add(ref._oid);
            } while((ref = (Ref)_ref_queue.poll()) != null);
            _schedule_clean_call((ObjID[])arraylist.toArray(new ObjID[arraylist.size()]), _next_sequence_number(), false);
        }
    }

    /**
     * A failed dirty call schedules a strong clean for ids not already leased and retries sooner
     * with doubling delay, e.g. 1000, 2000, 4000 ms, capped at RMIUtil.retryInterval.
     */
    private synchronized boolean _dirty_call(ObjID[] ids, boolean flag) {
        Lease lease = new Lease(_vmid, RMIUtil.leaseValue);
        Lease lease1;
        try {
            lease1 = _dgcimpl.dirty(ids, _next_sequence_number(), lease);
        }
        catch(RemoteException remoteexception) {
            lease1 = null;
        }
        if(lease1 == null) {
            long millis = VM.upTimeMillis() + _retry_interval;
            _retry_interval = Math.min(_retry_interval * 2L, RMIUtil.retryInterval);
            // The retry time replaces the deadline only if it is sooner, or if the current
            // deadline has already passed.
            if(millis < _dirty_expiration || _dirty_expiration < VM.upTimeMillis()) {
                _dirty_expiration = millis;
            }
            if(ids.length != 0) {
                ArrayList arraylist = new ArrayList();
                for(int i = 0; i < ids.length; i++) {
                    if(!_oid_table.containsKey(ids[i])) {
                        arraylist.add(ids[i]);
                    }
                }
                if(arraylist.size() != 0) {
                    _schedule_clean_call((ObjID[])arraylist.toArray(new ObjID[arraylist.size()]), _next_sequence_number(), true);
                }
                return false;
            }
            return false;
        }
        if(_vmid == null) {
            _vmid = lease1.getVMID();
        }
        _retry_interval = MIN_RETRY_INTERVAL;
        _max_expiration = Math.max(_max_expiration, lease1.getValue() + VM.upTimeMillis());
        // Renewal is set at half the granted lease: a 600000 ms lease renews 300000 ms from now. A
        // sooner deadline interrupts the thread so its blocked wait returns and picks it up.
        long l = lease1.getValue() / 2L + VM.upTimeMillis();
        if(l < _dirty_expiration) {
            _dirty_expiration = l;
            interrupt();
        }
        else
        if(flag) {
            _dirty_expiration = l;
        }
        return true;
    }

    private synchronized long _flush_clean_list() {
        long l = 0L;
        Iterator iterator = _clean_list.iterator();
        while(iterator.hasNext()) {
            CleanListEntry cleanlistentry = (CleanListEntry)iterator.next();
            // The list is sent in order and stops at the first failure, so later entries keep
            // their place behind the failed one.
            if(!_clean_wrapper(cleanlistentry._ids, cleanlistentry._sqn, _vmid, cleanlistentry._strong)) {
                l = VM.upTimeMillis() + _retry_interval;
                _retry_interval = Math.min(_retry_interval * 2L, RMIUtil.retryInterval);
                break;
            }
            _retry_interval = MIN_RETRY_INTERVAL;
            iterator.remove();
            for(int i = 0; i < cleanlistentry._ids.length; i++) {
                Ref ref = (Ref)_oid_table.get(cleanlistentry._ids[i]);
                // An id leaves the lease table only if its weak referent is gone; a reference
                // obtained again since then keeps its entry.
                if(ref != null && ref.get() == null) {
                    _oid_table.remove(cleanlistentry._ids[i]);
                }
            }
        }
        return l;
    }

    /**
     * With flag true a dirty call is made now and null is returned on failure; an existing live
     * LiveRef for the id is reused, so one id maps to one object. With flag false the ref is held
     * strongly in _dirty_table without any remote call.
     */
    private synchronized LiveRef _get_surrogate(ObjID id, boolean flag) {
        synchronized(_dgc_client_map) {
            _pending--;
        }
        if(flag && !_dirty_call(new ObjID[] {
            id
        }, false)) {
            return null;
        }
        LiveRef liveref = null;
        if(flag) {
            Ref ref = (Ref)_oid_table.get(id);
            if(ref != null) {
                liveref = (LiveRef)ref.get();
            }
            if(liveref == null) {
                liveref = new LiveRef(id, _endpoint, false);
                Ref ref1 = new Ref(id, liveref, _ref_queue);
                _oid_table.put(id, ref1);
            }
        }
        else {
            liveref = (LiveRef)_dirty_table.get(id);
            if(liveref == null) {
                liveref = new LiveRef(id, _endpoint, false);
                _dirty_table.put(id, liveref);
            }
        }
        return liveref;
    }

    private synchronized void _new_dirty_call(ObjID[] ids) {
        synchronized(_dgc_client_map) {
            _pending--;
        }
        // Each id is removed from _dirty_table whatever the outcome, but only on success is it
        // moved under a weak Ref and so leased.
        boolean flag = _dirty_call(ids, false);
        for(int i = 0; i < ids.length; i++) {
            ObjID id = ids[i];
            LiveRef liveref = (LiveRef)_dirty_table.remove(id);
            if(flag && liveref != null) {
                Ref ref = new Ref(id, liveref, _ref_queue);
                _oid_table.put(id, ref);
            }
        }
    }

    private synchronized void _schedule_clean_call(ObjID[] ids, long SeqNum, boolean strong) {
        _clean_list.add(new CleanListEntry(ids, SeqNum, strong));
    }

    private synchronized long _renew_leases() {
        // A renewal sends no ids; it only extends the lease for this VM's VMID. If it fails, the
        // retry deadline it set is returned.
        if(VM.upTimeMillis() >= _dirty_expiration && !_dirty_call(EMPTY_OBJID, true)) {
            return _dirty_expiration;
        }
        // With nothing tracked and no pending caller, -1 ends the loop and the client leaves the
        // map; with callers pending the deadline is pushed out instead.
        if(_oid_table.isEmpty() && _dirty_table.isEmpty()) {
            HashMap hashmap;
            synchronized(hashmap = _dgc_client_map) {
                if(_pending == 0) {
                    _dirty_expiration = -1L;
                    hashmap.remove(_endpoint);
                }
                else {
                    _dirty_expiration = VM.upTimeMillis() + MAX_DGC_INTERVAL;
                }
            }
        }
        // Clears any interrupt raised by a shortened deadline, so the next queue wait is not cut
        // short by a stale flag.
        interrupted();
        return _dirty_expiration;
    }

    /**
     * Turns an absolute deadline into a wait length between zero and MAX_DGC_INTERVAL; now+5000
     * gives 5000, a passed deadline gives 0.
     */
    private static long _get_period(long millis) {
        long timeToGo = millis - VM.upTimeMillis();
        if(timeToGo <= 0L) {
            return 0L;
        }
        if(timeToGo > MAX_DGC_INTERVAL) {
            return MAX_DGC_INTERVAL;
        }
        return timeToGo;
    }

    private static synchronized long _next_sequence_number() {
        return _sequence_number++;
    }
}
