/*
 * Keeps the server-side registry of exported remote objects, plus the distributed garbage
 * collection state that decides when each one can be dropped. Exports are indexed both by ObjID
 * and, through Key, by the object's identity. Ordinary exports are held by a weak Ref that is
 * pinned strongly while any client VM holds a dirty record; special exports are held strongly by a
 * SpecialRef. Dirty and clean calls update per-VMID records in both the Ref and a VMEntry, and
 * lease entries sit in an expiration-ordered queue swept by a checker thread. The first export
 * starts a server thread that closes collected refs and shuts the table down once no ordinary
 * exports remain; locks are taken queue first, then table.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.pvm.VM;
import COM.velvivia.rmi.util.RMIUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.dgc.Lease;
import java.rmi.dgc.VMID;
import java.rmi.server.ExportException;
import java.rmi.server.ObjID;
import java.rmi.server.UID;
import java.security.AccessController;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * The singleton instance's monitor guards all four maps and the thread field, and its run method
 * is the body of the server thread.
 */
public class ObjectTable implements Runnable
{
   /**
    * Maps each Ref or SpecialRef to itself; lookups pass a Key, so entries match by the remote
    * object's identity rather than by its own equals.
    */
   HashMap _reference_map;
   /**
    * Maps ObjID to Ref for ordinary exports. It is created together with the reference queue on
    * the first export and nulled on shutdown, and when it becomes empty run() ends.
    */
   HashMap _objid_map;
   /**
    * Receives Refs whose remote object has been garbage collected; run() drains it and closes each
    * one.
    */
   ReferenceQueue _reference_queue;
   /**
    * Maps ObjID to SpecialRef, and is set back to null when the last special export is removed.
    */
   HashMap _special_objid_map;
   /**
    * The server thread running run(); _remove1 and shutDown interrupt it so that it rechecks
    * whether the table is empty.
    */
   private Thread _dgc_thread;

   private static final ObjectTable OBJECT_TABLE = new ObjectTable();

   /**
    * Holds the per-client-VM entries and the expiration-ordered queue of all leases. Its monitor
    * guards both, as well as the static map of local leases.
    */
   static class DGCQueue
   {
      /**
       * Maps VMID to the VMEntry of each client VM whose dirty or clean calls left records.
       */
      HashMap _vmid_map = new HashMap();
      // entries ordered by expiration time, earliest first
      TreeSet _entry_queue = new TreeSet(new Comparator()
                                         {
                                            // Ties on expiration fall back to the creation counter
                                            // _order, so two distinct entries never compare equal
                                            // and the TreeSet never drops one as a duplicate. For
                                            // example, entries created 3rd and 7th with the same
                                            // expiration sort the 3rd first.
                                            public int compare(Object o1, Object o2) {
                                               Entry e1 = (Entry)o1, e2 = (Entry)o2;

                                               if (e1._expiration > e2._expiration)
                                                  return 1;
                                               else if (e2._expiration > e1._expiration)
                                                  return -1;
                                               else if (e1._order > e2._order)
                                                  return 1;
                                               else if (e2._order > e1._order)
                                                  return -1;
                                               else
                                                  return 0;
                                            }
                                         });

      public DGCQueue() {
      }

      /**
       * Base class of queued leases. _expiration is the TreeSet sort key, so an entry must be out
       * of _entry_queue whenever that value changes; that is why dirty dequeues an existing entry
       * before re-enqueuing it.
       */
      abstract static class Entry {
         long _expiration; // a value that is the upTime + lease timeout
         /**
          * Shared creation counter feeding _order; every entry is created while the DGCQueue lock
          * is held.
          */
         private static long _next_order;
         private final long _order = _next_order++;

         private Entry() {
         }

         /**
          * TreeSet removal finds the entry through the comparator, so this must run before
          * _expiration is changed, or the entry will not be found.
          */
         public final void _dequeue() {
            ObjectTable.DGC_QUEUE._entry_queue.remove(this);
         }

         /**
          * A non-positive duration is replaced by RMIUtil.leaseValue, and the duration actually
          * used is returned; dirty hands it on as the granted lease length. For example, upTime
          * 10000 with duration 600000 gives expiration 610000.
          */
         public final long _enqueue(long duration) {
            if (duration <= 0)
               duration = RMIUtil.leaseValue;

            _expiration = VM.upTimeMillis() + duration;
            ObjectTable.DGC_QUEUE._entry_queue.add(this);
            return duration;
         }

         /**
          * Releases whatever the lease holds; update calls it after taking the entry off the
          * queue.
          */
         public abstract void _close();

      }

      /**
       * A lease taken inside this VM on an ordinary export. It holds a strong reference to the
       * remote object and marks the Ref local, so clearing the Ref's last dirty record does not
       * weaken it.
       */
      private static class LocalEntry extends Entry
      {
         private UID _uid;
         private Remote _strong_obj;
         private Ref _strong_ref;
         /**
          * Maps UID to open LocalEntry. It is created lazily and guarded by the DGCQueue lock that
          * createLocalLease and endLocalLease hold.
          */
         private static HashMap _local_leases;

         /**
          * Marks the Ref local and copies its current remote object, so the object stays reachable
          * while the lease lasts.
          */
         public LocalEntry(UID uid, Ref ref) {
            if (_local_leases == null)
               _local_leases = new HashMap(11);

            _uid = uid;
            _strong_ref = ref;
            _strong_ref.setLocal(true);

            _strong_obj = ref.getRemote();
            _local_leases.put(uid, this);
         }

         /**
          * Only ObjIDs of ordinary exports qualify; an unknown or special ObjID creates nothing.
          * The duration goes through _enqueue, so a non-positive value yields the default lease
          * length.
          */
         public static void _createLease(UID uid, ObjID objid, long duration) {
            Ref ref = OBJECT_TABLE._getRef(objid);
            if (ref != null)
               new LocalEntry(uid, ref)._enqueue(duration);
         }

         /**
          * Unqueues the lease before closing it so update cannot close it a second time; an
          * unknown uid is ignored.
          */
         public static void _endLease(UID uid) {
            if (_local_leases != null)
            {
               LocalEntry entry = (LocalEntry)_local_leases.get(uid);

               if (entry != null)
               {
                  entry._dequeue();
                  entry._close();
               }
            }
         }

         /**
          * Drops the local mark without weakening the Ref, leaving any strong pin for the
          * dirty-record paths to release.
          */
         public void _close() {
            _local_leases.remove(_uid);
            _strong_ref.setLocal(false);
            _strong_ref = null;
            _strong_obj = null;
         }
      }

      /**
       * Per-client-VM record of the ObjIDs that VM holds dirty or strong-clean records for,
       * mirroring the per-VMID maps in each Ref. Each set is null rather than empty, and the entry
       * counts as empty when both are null.
       */
      private static class VMEntry extends Entry
      {
         private final VMID _vmid;
         private HashSet _dirty_set; //ObjIDs
         private HashSet _clean_set; //ObjIDs

         public VMEntry(VMID vmid) {
            _vmid = vmid;
         }

         /**
          * Called when the VM's lease expires: the entry leaves the VMID map and clears its
          * records from every Ref still exported. The sets are detached first, so the entry is
          * empty afterwards. Clearing the last dirty record can weaken a Ref and trigger its
          * unreferenced callback.
          */
         public void _close() {
            ObjectTable.DGC_QUEUE._vmid_map.remove(_vmid);
            ObjectTable table = ObjectTable.OBJECT_TABLE;
            Iterator i;
            HashSet dset = _dirty_set;
            if (dset != null)
            {
               _dirty_set = null;
               for (i = dset.iterator(); i.hasNext();)
               {
                  ObjID objid = (ObjID)i.next();
                  Ref ref = table._getRef(objid);
                  if (ref != null)
                     ref._dirty_clear(_vmid);
               }
            }
            HashSet cset = _clean_set;
            if (cset != null)
            {
               _clean_set = null;
               for (i = cset.iterator(); i.hasNext();)
               {
                  ObjID objid = (ObjID)i.next();
                  Ref ref = table._getRef(objid);
                  if (ref != null)
                     ref._clean_clear(_vmid);
               }
            }
         }

         public boolean _isEmpty() {
            if (_dirty_set == null && _clean_set == null)
               return true;
            return false;
         }

         /**
          * Forwards each ObjID to its Ref and mirrors the bits the Ref returns: DIRTYCHANGE adds
          * the ObjID to the dirty set, and CLEANCHANGE removes it from the clean set. Unknown and
          * special ObjIDs are skipped, and a null array changes nothing. Returns whether any set
          * changed.
          */
         public boolean _dirty(ObjID[] objids, long duration) {
            boolean state_changed = false;
            if (objids == null)
               return state_changed;

            int l = objids.length;
            HashSet dirty_set = _dirty_set;
            HashSet clean_set = _clean_set;
            ObjectTable table = ObjectTable.OBJECT_TABLE;
            for (int i = 0; i < l; i++)
            {
               ObjID objid = objids[i];
               Ref ref = table._getRef(objid);

               if (ref != null)
               {
                  int change = ref._dirty(_vmid, duration);
                  if ((change & Ref.DIRTYCHANGE) != 0)
                  {
                     if (dirty_set == null)
                     {
                        dirty_set = new HashSet();
                        _dirty_set = dirty_set;
                     }
                     dirty_set.add(objid);
                     state_changed = true;
                  }
                  if ((change & Ref.CLEANCHANGE) != 0)
                  {
                     if (clean_set != null && clean_set.remove(objid) && clean_set.isEmpty())
                        _clean_set = null;
                     state_changed = true;
                  }
               }
            }
            return state_changed;
         }

         /**
          * Same mirroring as _dirty, except that on CLEANCHANGE a strong clean adds the ObjID to
          * the clean set, keeping a record that blocks older dirty calls, while a weak clean
          * removes it.
          */
         public boolean _clean(ObjID[] objids, long duration, boolean strong) {
            boolean state_changed = false;
            if (objids == null)
               return state_changed;

            int l = objids.length;
            HashSet dirty_set = _dirty_set;
            HashSet clean_set = _clean_set;
            ObjectTable table = ObjectTable.OBJECT_TABLE;
            for (int i = 0; i < l; i++)
            {
               ObjID objid = objids[i];
               Ref ref = table._getRef(objid);

               if (ref != null)
               {
                  int change = ref._clean(_vmid, duration, strong);
                  if ((change & Ref.DIRTYCHANGE) != 0)
                  {
                     if (dirty_set != null && dirty_set.remove(objid) && dirty_set.isEmpty())
                        _dirty_set = null;
                     state_changed = true;
                  }
                  if ((change & Ref.CLEANCHANGE) != 0)
                  {
                     if (strong)
                     {
                        if (clean_set == null)
                        {
                           clean_set = new HashSet();
                           _clean_set = clean_set;
                        }
                        clean_set.add(objid);
                     }
                     else if (clean_set != null && clean_set.remove(objid) && clean_set.isEmpty())
                        _clean_set = null;
                     state_changed = true;
                  }
               }
            }
            return state_changed;
         }

         /**
          * Called when a Ref is removed. Once both sets are null, the entry is unqueued and
          * dropped from the VMID map, since it has nothing left to expire.
          */
         public void _dirty_clear(ObjID objid) {
            HashSet dirty_set = _dirty_set;
            if (dirty_set != null)
            {
               if (dirty_set.remove(objid) && dirty_set.isEmpty())
               {
                  _dirty_set = null;
                  if (_clean_set == null)
                  {
                     _dequeue();
                     ObjectTable.DGC_QUEUE._vmid_map.remove(_vmid);
                  }
               }
            }
         }

         /**
          * Mirror of _dirty_clear for the clean set.
          */
         public void _clean_clear(ObjID objid) {
            HashSet clean_set = _clean_set;
            if (clean_set != null)
            {
               if (clean_set.remove(objid) && clean_set.isEmpty())
               {
                  _clean_set = null;
                  if (_dirty_set == null)
                  {
                     _dequeue();
                     ObjectTable.DGC_QUEUE._vmid_map.remove(_vmid);
                  }
               }
            }
         }
      }

      /**
       * Sweeps from the earliest expiration and stops at the first entry not yet due, which the
       * ordering makes sufficient. Each expired entry is removed through the iterator before
       * _close runs.
       */
      public synchronized void update() {
         Iterator i = _entry_queue.iterator();
         for (; i.hasNext(); )
         {
            Entry entry = (Entry)i.next();
            if ((entry._expiration - VM.upTimeMillis()) > 0)
               break;
            else
            {
               i.remove();
               entry._close();
            }
         }
      }

      /**
       * Drops all lease state; Ref.close and _remove2 check _vmid_map for null and skip their
       * clean-up when it is.
       */
      void _shutDown() {
         _vmid_map = null;
         _entry_queue = null;
      }
   }


   /**
    * Common view of Ref and SpecialRef used by the table and Target. Removal is split in two:
    * _remove1 runs with the table lock held and returns true if the ref was already gone, then
    * _remove2 runs with only the DGCQueue lock, which keeps the queue-then-table lock order.
    */
   public static interface ObjectRef
   {
      public ObjID getObjID();

      public Remote getRemote();

      public abstract void remove();

      public abstract boolean setTarget(Target target);

      public abstract Target _getTarget();

      public void _clear();

      public boolean _remove1();

      public void _remove2();
   }

   /**
    * Runnable that hands the remote object to its Target's unreferenced handling on a separate
    * thread, so the callback runs without the locks of the code that dropped the pin.
    */
   private static class Unreferenced implements Runnable
   {
      private final Remote _remote;
      private final Target _target;

      public Unreferenced(Target target, Remote remote) {
         _target = target;
         _remote = remote;
      }

      public void run() {
         _target.unreferenced((java.rmi.server.Unreferenced)_remote);
      }
   }

   /**
    * Weak registration of an ordinary export. _strong_ref pins the object while any VM holds a
    * dirty record, and two maps track per-VMID numbers: _dirty_set for dirty calls and _clean_set
    * for strong-clean records. _dirty and _clean return bit masks telling VMEntry which of its own
    * sets to update.
    */
   private static class Ref extends WeakReference implements ObjectRef
   {
      /**
       * Bit flags combined with | in the results of _dirty and _clean; 3 means both the dirty and
       * the clean record for that VMID changed.
       */
      private static final int NOACTION = 0;
      private static final int CLEANCHANGE = 1;
      private static final int DIRTYCHANGE = 2;

      private Remote _strong_ref; // a strong reference to keep the object alive
      private ObjID _objid;
      /**
       * Fixed at creation from the identity hash, so the Ref can still be found in the reference
       * map after its referent is cleared.
       */
      private final int _hash_code;
      /**
       * Maps VMID to the number from the latest accepted dirty call, and is null when empty. It is
       * created only after _strengthen has found the object.
       */
      private HashMap _dirty_set;
      /**
       * Maps VMID to the number from the latest strong clean call, kept so that a delayed dirty
       * call with a lower number is rejected.
       */
      private HashMap _clean_set;
      /**
       * Set while a local lease holds the object; it stops _clean and _dirty_clear from weakening
       * it.
       */
      private boolean _local_set;
      private Target _target;

      /**
       * Registers with the table's reference queue, so the collector enqueues this Ref once the
       * object is only weakly reachable.
       */
      public Ref(Remote rem, ReferenceQueue q, ObjID objid) {
         super(rem, q);
         _hash_code = System.identityHashCode(rem);
         _objid = objid;
      }

      /**
       * Succeeds only once, and only while this Ref is still in the reference map, so a removed
       * export cannot receive a target.
       */
      public boolean setTarget(Target target) {
         ObjectTable table = ObjectTable.OBJECT_TABLE;
         synchronized (table)
         {
            HashMap rmap = table._reference_map;
            if (_target == null && rmap != null && rmap.containsKey(this))
            {
               _target = target;
               return true;
            }
            else
               return false;
         }
      }

      /**
       * Equal only to itself or to a Key for the same object by identity. It compares with the
       * strong pin when one is set, otherwise with the weak referent, which reads null after
       * collection.
       */
      public boolean equals(Object rman) {
         if (this == rman)
            return true;
         else if (rman == null)
            return false;
         else if (!(rman instanceof Key))
            return false;

         Key key = (Key)rman;

         if (_strong_ref != null)
         {
            if (_strong_ref == key.get())
               return true;
         }
         else if (key.get() == super.get())
            return true;

         return false;
      }

      /**
       * May return null once the object is unpinned and collected.
       */
      public Remote getRemote() {
         Remote remote;
         if ((remote = _strong_ref) != null)
            return remote;
         else
            return (Remote)super.get();
      }

      public int hashCode() {
         return _hash_code;
      }

      public ObjID getObjID() {
         return _objid;
      }

      public void setLocal(boolean local) {
         _local_set = local;
      }

      /**
       * Run by the server thread after the collector enqueued this Ref; if the Ref is no longer in
       * the reference map, it was already removed and nothing happens. The table lock is released
       * before the DGCQueue lock is taken, because dirty, clean and shutDown take the queue lock
       * first. Only clean records need clearing: a Ref with dirty records keeps its object pinned
       * and so is not enqueued.
       */
      public void close() {
         ObjectTable table = ObjectTable.OBJECT_TABLE;
         Target target;

         synchronized (table)
         {
            if (table._reference_map.remove(this) == null)
               return;

            target = _target;

            HashMap objid_map = table._objid_map;

            if (objid_map != null)
               objid_map.remove(_objid);
         }

         DGCQueue dgc = ObjectTable.DGC_QUEUE;

         synchronized (dgc)
         {
            HashMap vmid_map = dgc._vmid_map;
            if (vmid_map != null)
            {
               HashMap entries = _clean_set;
               if (entries != null)
               {
                  _clean_set = null;
                  for (Iterator ent = entries.entrySet().iterator(); ent.hasNext();)
                  {
                     DGCQueue.VMEntry entry = (DGCQueue.VMEntry)vmid_map.get(((Map.Entry)ent.next()).getKey());

                     if (entry != null)
                        entry._clean_clear(_objid);
                  }
               }
            }
         }
         // The target is closed outside both locks.
         if (target != null)
            target.close();
      }

      /**
       * Clears only the weak referent; any strong pin stays in place.
       */
      public void _clear() {
         super.clear();
      }

      /**
       * The caller holds the table lock. Returns true when the ref was already gone, telling the
       * caller to skip _remove2. When the last ordinary export leaves, the server thread is
       * interrupted so that run() notices the empty map and shuts down.
       */
      public boolean _remove1() {
         ObjectTable table = ObjectTable.OBJECT_TABLE;

         if (table._reference_map.remove(this) == null)
            return true;

         HashMap objid_map = table._objid_map;

         if (objid_map != null)
         {
            objid_map.remove(_objid);
            if (objid_map.isEmpty()) {
               {
                  Thread thread = table._dgc_thread;
                  if (thread != null)
                     thread.interrupt();
               }
            }
         }
         return false;
      }

      /**
       * Runs with only the DGCQueue lock held. It clears this ObjID from the VMEntry of every VMID
       * with a dirty or clean record, which can drop entries that become empty.
       */
      public void _remove2() {
         DGCQueue dgc = ObjectTable.DGC_QUEUE;

         synchronized (dgc)
         {
            HashMap vmid_map = dgc._vmid_map;

            if (vmid_map != null)
            {
               HashMap entries = _dirty_set;
               if (entries != null)
               {
                  _dirty_set = null;
                  for (Iterator ent = entries.entrySet().iterator(); ent.hasNext();)
                  {
                     DGCQueue.VMEntry entry = (DGCQueue.VMEntry)vmid_map.get(((Map.Entry)ent.next()).getKey());

                     if (entry != null)
                        entry._dirty_clear(_objid);
                  }
               }
               entries = _clean_set;
               if (entries != null)
               {
                  _clean_set = null;
                  for (Iterator ent = entries.entrySet().iterator(); ent.hasNext();)
                  {
                     DGCQueue.VMEntry entry = (DGCQueue.VMEntry)vmid_map.get(((Map.Entry)ent.next()).getKey());

                     if (entry != null)
                        entry._clean_clear(_objid);
                  }
               }
            }
         }
      }

      /**
       * Clearing the referent first means the collector will not enqueue this Ref later, so run()
       * does not close it a second time. The target is read under the table lock and closed
       * outside it.
       */
      public void remove() {
         super.clear();
         Target target;
         ObjectTable table = ObjectTable.OBJECT_TABLE;

         synchronized (table)
         {
            target = _target;
            if (_remove1())
               return;
         }
         _remove2();
         if (target != null)
            target.close();
      }

      public Target _getTarget() {
         return _target;
      }

      /**
       * Accepts a dirty call for vmid carrying the given number. A stored clean number that is not
       * lower wins and the call is ignored: after clean 5, dirty 5 returns NOACTION, while dirty 7
       * drops the clean record and reports CLEANCHANGE. The object is then pinned and the number
       * stored, and if it was already collected only CLEANCHANGE can be reported. An existing
       * dirty number is replaced only by a higher one and reports no change.
       */
      public int _dirty(VMID vmid, long duration) {
         int state_changed = NOACTION;
         HashMap clean_set = _clean_set;
         Long old_duration;

         if (clean_set != null && (old_duration = (Long)clean_set.remove(vmid)) != null)
         {
            if ((duration - old_duration.longValue()) <= 0) // old value is later, take it and return
            {
               clean_set.put(vmid, old_duration);
               return NOACTION;
            }
            else
            {
               if (clean_set.isEmpty())
                  _clean_set = null;
               state_changed |= CLEANCHANGE;
            }
         }

         HashMap dirty_set = _dirty_set;
         if (dirty_set == null)
         {
            if (_strengthen() == null) // weak object is gone
               return state_changed;

            dirty_set = new HashMap();
            dirty_set.put(vmid, new Long(duration));
            _dirty_set = dirty_set;

            return (state_changed | DIRTYCHANGE);
         }
         else if ((old_duration = (Long)dirty_set.put(vmid, new Long(duration))) != null)
         {
            if ((duration - old_duration.longValue()) < 0)
               dirty_set.put(vmid, old_duration);
            else
               return state_changed;
         }
         else
            return (state_changed | DIRTYCHANGE);
         return state_changed;
      }

      /**
       * Accepts a clean call for vmid. A stored dirty number that is not lower wins and nothing
       * changes; otherwise the dirty record goes, and if it was the last one and no local lease
       * holds the object, the pin is dropped. A strong clean then stores or raises the clean
       * number, reporting CLEANCHANGE only for a new VMID. For example, dirty 3 followed by strong
       * clean 4 returns 3.
       */
      public int _clean(VMID vmid, long duration, boolean strong) {
         int state_changed = NOACTION;
         HashMap dirty_set = _dirty_set;
         Long old_duration;

         if (dirty_set != null && (old_duration = (Long)dirty_set.remove(vmid)) != null)
         {
            if ((duration - old_duration.longValue()) <= 0) // old value is later, take it and return
            {
               dirty_set.put(vmid, old_duration);
               return NOACTION;
            }
            else
            {
               state_changed |= DIRTYCHANGE;
               if (dirty_set.isEmpty())
               {
                  _dirty_set = null;
                  if (!_local_set)
                     _weaken();
               }
            }
         }

         HashMap clean_set = _clean_set;

         if (clean_set == null)
         {
            if (strong)
            {
               clean_set = new HashMap();
               clean_set.put(vmid, new Long(duration));
               _clean_set = clean_set;

               return (state_changed | CLEANCHANGE);
            }
            return state_changed;
         }
         else if (strong)
         {
            if ((old_duration = (Long)clean_set.put(vmid, new Long(duration))) != null)
            {
               if ((duration - old_duration.longValue()) < 0) // old value is later, take it and return
                  clean_set.put(vmid, old_duration);
               return state_changed;
            }
            else
               return (state_changed | CLEANCHANGE);
         }
         else if ((old_duration = (Long)clean_set.remove(vmid)) != null)
         {
            if ((duration - old_duration.longValue()) < 0) // old value is later, take it and return
            {
               clean_set.put(vmid, old_duration);
               return state_changed;
            }
         }
         else // it wasn't found
            return state_changed;

         return (state_changed | CLEANCHANGE);
      }

      /**
       * Drops vmid's dirty record when its lease ended. Emptying the map unpins the object unless
       * a local lease holds it.
       */
      public void _dirty_clear(VMID vmid) {
         HashMap dirty_set = _dirty_set;

         if (dirty_set != null)
         {
            dirty_set.remove(vmid);
            if (dirty_set.isEmpty())
            {
               _dirty_set = null;
               if (!_local_set)
                  _weaken();
            }
         }
      }

      /**
       * Unlike _dirty_clear, this never changes the pin.
       */
      public void _clean_clear(VMID vmid) {
         HashMap clean_set = _clean_set;

         if (clean_set != null)
         {
            clean_set.remove(vmid);
            if (clean_set.isEmpty())
            {
               _clean_set = null;
            }
         }
      }

      // drops the strong reference and delivers the unreferenced callback on a new thread
      private void _weaken() {
         Remote remote = _strong_ref;

         _strong_ref = null;
         // Objects that do not implement java.rmi.server.Unreferenced get no callback.
         if (remote instanceof java.rmi.server.Unreferenced)
         {
            try {
               Thread t = new Thread(new Unreferenced(_target, remote));
               t.start();
            }
            catch (Error ex) {
               // thread could not be started, don't make unreferenced call
            }
         }
      }

      /**
       * Re-pins the object from the weak referent. Returns null if the object was already
       * collected, in which case nothing is pinned.
       */
      private Remote _strengthen() {
         Remote remote;

         if ((remote = _strong_ref) == null)
         {
            remote = (Remote)super.get();

            if (remote != null)
               _strong_ref = remote;
         }
         return remote;
      }
   }

   /**
    * Strong registration for exports made through putSpecial. It is never enqueued, is kept in
    * _special_objid_map, and takes no part in dirty, clean or local lease records, since those
    * look ObjIDs up only in _objid_map.
    */
   private static class SpecialRef implements ObjectRef
   {
      private ObjID _objid;
      private Remote _remote;
      private Target _target;
      private int _hash_code;

      public SpecialRef(ObjID objid, Remote remote) {
         _objid = objid;
         _remote = remote;
         _hash_code = System.identityHashCode(remote);
      }

      public boolean setTarget(Target target) {
         ObjectTable table = ObjectTable.OBJECT_TABLE;
         synchronized (table)
         {
            HashMap rmap = table._reference_map;
            if (_target == null && rmap != null && rmap.containsKey(this))
            {
               _target = target;
               return true;
            }
            else
               return false;
         }
      }

      /**
       * Matches a Key holding the same object by identity.
       */
      public boolean equals(Object rman) {
         if (rman == this)
            return true;
         else if (rman == null)
            return false;
         else if (!(rman instanceof Key))
            return false;

         Key key = (Key)rman;

         return (_remote == key.get());
      }

      public ObjID getObjID() {
         return _objid;
      }

      public Remote getRemote() {
         return _remote;
      }

      /**
       * Drops the strong reference, so getRemote returns null afterwards.
       */
      public void _clear() {
         _remote = null;
      }

      /**
       * Same contract as Ref._remove1, but it empties only the special map and never interrupts
       * the server thread.
       */
      public boolean _remove1() {
         ObjectTable table = ObjectTable.OBJECT_TABLE;

         if (table._reference_map.remove(this) == null)
            return true;

         HashMap sobjid_map = table._special_objid_map;

         if (sobjid_map != null)
         {
            sobjid_map.remove(_objid);
            if (sobjid_map.isEmpty())
               table._special_objid_map = null;
         }
         return false;
      }

      /**
       * Special exports hold no DGC records, so there is nothing left to clear.
       */
      public void _remove2() {
      }

      public void remove() {
         Target target;
         ObjectTable table = ObjectTable.OBJECT_TABLE;

         synchronized (table)
         {
            target = _target;
            if (_remove1())
               return;
         }
         _remove2();
         if (target != null)
            target.close();
      }

      public int hashCode() {
         return _hash_code;
      }

      public Target _getTarget() {
         return _target;
      }
   }

   /**
    * Lookup wrapper that lets the reference map be searched by object identity. It hashes with the
    * identity hash and, when compared to a Ref or SpecialRef, lets that ref decide, so both sides
    * of the equality agree.
    */
   private static class Key
   {
      private Remote _remote;
      private int _hash_code;

      public Key(Remote remote) {
         _remote = remote;
         _hash_code = System.identityHashCode(remote);
      }

      public int hashCode() {
         return _hash_code;
      }

      public boolean equals(Object rman) {
         if (rman == this)
            return true;
         else if (rman == null)
            return false;
         else if ((rman instanceof Ref) || (rman instanceof SpecialRef))
            return rman.equals(this); // let the reference do the comparison
         else if (!(rman instanceof Key))
            return false;

         return (((Key)rman)._remote == _remote);
      }

      public Remote get() {
         return _remote;
      }
   }

   /**
    * Forces a collection every RMIUtil.gcInterval milliseconds, so weakly held exports are found
    * and enqueued. Waiting on its own monitor serves as an interruptible sleep, and an interrupt
    * ends the thread.
    */
   private static class DGCGarbageCollector implements Runnable
   {
      DGCGarbageCollector() {
      }

      public void run() {
         synchronized (this)
         {
            try {
               for (;;)
               {
                  wait(RMIUtil.gcInterval);
                  System.gc();
               }
            }
            catch (InterruptedException ex) {
            }
         }
      }
   }

   /**
    * Sweeps expired leases through DGCQueue.update every RMIUtil.checkInterval milliseconds; an
    * interrupt ends it.
    */
   private static class DGCLeaseChecker implements Runnable
   {
      public void run() {
         synchronized (this)
         {
            try {
               for (;;)
               {
                  wait(RMIUtil.checkInterval);
                  ObjectTable.DGC_QUEUE.update();
               }
            }
            catch (InterruptedException ex) {
            }
         }
      }
   }

   private static final DGCQueue DGC_QUEUE = new DGCQueue();

   /**
    * Private because OBJECT_TABLE is the single instance.
    */
   private ObjectTable() {
   }

   /**
    * Body of the server thread started by the first export. It starts the two daemon helpers, then
    * loops: block on the reference queue, close each collected Ref, and exit once no ordinary
    * exports remain. Interrupts from _remove1 or shutDown only wake the wait, so the emptiness
    * check runs.
    */
   public void run() {
      Thread gc_thread = new Thread(new DGCGarbageCollector(), "DGCGarbageCollector");
      gc_thread.setDaemon(true);
      gc_thread.start();

      Thread checker_thread = new Thread(new DGCLeaseChecker(), "DGCLeaseChecker");
      checker_thread.setDaemon(true);
      checker_thread.start();
      try
      {
         for (;;)
         {
            ReferenceQueue ref_queue = _reference_queue;
            Ref ref = null;

            try
            {
               ref = (Ref)ref_queue.remove();
            }
            catch (InterruptedException ex)
            {
               Thread.interrupted(); // only clear the flag
            }

            if (ref != null)
            {
               // After the blocking remove, poll drains the other refs already queued without
               // waiting.
               for (;;)
               {
                  ref.close();
                  if ((ref = (Ref)ref_queue.poll()) == null)
                     break;
               }
            }

            // Checked under the table lock, so an export cannot add an ObjID between the test and
            // the shutdown. A later export then finds a null queue and starts a new thread.
            synchronized (this)
            {
               if (_objid_map == null || _objid_map.isEmpty())
               {
                  _shutDown();
                  break;
               }
            }
         } //  for
      }
      catch (Error er)
      {
         // Takes the queue lock before the table lock, matching shutDown, and then rethrows the
         // error.
         synchronized (DGC_QUEUE)
         {
            synchronized (this)
            {
               DGC_QUEUE._shutDown();
               _shutDown();
            }
         }
         throw er;
      }
      finally
      {
         // The helper threads are stopped on every exit path.
         gc_thread.interrupt();
         checker_thread.interrupt();
         _dgc_thread = null;
      }
   }

   /**
    * Handles a clean call from vmid. With no VMEntry, a weak clean has nothing to undo, while a
    * strong clean builds a provisional entry. That entry is kept and queued for one lease period
    * only if it stored a record, so its clean records block late dirty calls until it expires. An
    * existing entry left empty is unqueued and dropped; otherwise its expiration stays unchanged.
    */
   public static void clean(ObjID[] objids, long sequence_num, VMID vmid,
                            boolean strong) {
      DGCQueue dgc = DGC_QUEUE;

      synchronized (dgc)
      {
         HashMap vmid_map = dgc._vmid_map;
         DGCQueue.VMEntry entry;
         boolean newly_added = false;

         if ((entry = (DGCQueue.VMEntry)vmid_map.get(vmid)) == null)
         {
            if (!strong)
               return;

            newly_added = true;
            // create a new entry so this entry will last the lease period
            entry = new DGCQueue.VMEntry(vmid);
         }
         entry._clean(objids, sequence_num, strong);

         if (newly_added)
         {
            if (entry._isEmpty())
               return;
            vmid_map.put(vmid, entry);
            entry._enqueue(RMIUtil.leaseValue);
         }
         else if (entry._isEmpty())
         {
            vmid_map.remove(vmid);
            entry._dequeue();
         }
      }
   }

   /**
    * Records dirty calls from the lease's VM and renews that VM's lease. A null VMID is replaced
    * by a new one, returned in the Lease for the client to reuse. Only the VMID of the incoming
    * lease is read, and the granted duration is always RMIUtil.leaseValue.
    */
   public static Lease dirty(ObjID[] objids, long sequence_num, Lease lease) {
      VMID vmid = lease.getVMID();
      if (vmid == null)
         vmid = new VMID();

      DGCQueue dgc = ObjectTable.DGC_QUEUE;
      synchronized (dgc)
      {
         HashMap vmid_map = dgc._vmid_map;
         DGCQueue.VMEntry entry;
         boolean newly_added = false;

         if ((entry = (DGCQueue.VMEntry)vmid_map.get(vmid)) == null)
         {
            newly_added = true;
            entry = new DGCQueue.VMEntry(vmid);
         }
         else
            entry._dequeue();

         // An existing entry was unqueued above because _enqueue below changes its expiration,
         // which is the TreeSet's sort key.
         entry._dirty(objids, sequence_num);

         if (newly_added)
         {
            // A new entry that recorded nothing, for example because no listed ObjID is exported,
            // is not stored, but a lease is still returned.
            if (entry._isEmpty())
            {
               return new Lease(vmid, RMIUtil.leaseValue);
            }
            vmid_map.put(vmid, entry);
         }

         return new Lease(vmid, entry._enqueue(RMIUtil.leaseValue));
      }
   }

   /**
    * Holding the DGCQueue lock guards the local lease map, the entry queue and the creation
    * counter.
    */
   public static void createLocalLease(UID uid, ObjID objid, long duration) {
      synchronized (DGC_QUEUE)
      {
         DGCQueue.LocalEntry._createLease(uid, objid, duration);
      }
   }

   public static void endLocalLease(UID uid) {
      synchronized (DGC_QUEUE)
      {
         DGCQueue.LocalEntry._endLease(uid);
      }
   }

   /**
    * Looks the object up by identity, so an object equal to but distinct from the exported one is
    * not found.
    */
   public static Target findTarget(Remote remote) {
      ObjectTable table = OBJECT_TABLE;
      synchronized (table)
      {
         ObjectRef ref = table._findRef(remote);
         if (ref != null)
            return ref._getTarget();
         else
            return null;
      }
   }

   /**
    * Throws NoSuchObjectException when the object is unknown or has no target. Unless nowait is
    * set, a target with calls in progress stays exported and false is returned; otherwise the
    * referent is cleared under the target's lock. Removal then follows the same two-step order as
    * remove(), closing the target outside the table lock. Also returns true when another thread
    * removed the object first.
    */
   public static boolean unexportObject(Remote remote, boolean nowait) throws
      NoSuchObjectException {
      ObjectTable table = OBJECT_TABLE;
      ObjectRef ref;
      Target target;

      synchronized (table)
      {
         ref = table._findRef(remote);
         if (ref != null && (target = ref._getTarget()) != null)
         {
            if (!nowait)
            {
               synchronized (target)
               {
                  if (target.inProgress())
                     return false; // can't remove a busy object
                  ref._clear();
               }
            }
         }
         else
            throw new NoSuchObjectException("object not exported");

         if (ref._remove1())
            return true;
      }

      ref._remove2();
      target.close();
      return true;
   }

   //****************** other methods

   public static Target getTarget(ObjID id) {
      // Checks ordinary exports, then special ones; put and putSpecial reject an ObjID already
      // present in either map, so at most one matches.
      ObjectTable table = OBJECT_TABLE;
      Target target = null;

      synchronized (table)
      {
         Ref ref = table._getRef(id);
         if (ref != null)
            target = ref._getTarget();

         SpecialRef sref = table._getSpecialRef(id);
         if (sref != null)
            target = sref._getTarget();
      }
      return target;
   }

   /**
    * Registers a strongly held export under the given ObjID, failing if the ObjID is in use in
    * either map or the object is already exported. New maps are installed only after every insert
    * succeeded, and a failed reference-map insert removes the ObjID again, so a failure leaves the
    * table as it was. Starts no server thread.
    */
   public static Target putSpecial(ObjID objid, Remote remote) throws RemoteException {
      SpecialRef ref = new SpecialRef(objid, remote);

      Target target = new Target(ref);
      ObjectTable table = OBJECT_TABLE;

      synchronized (table)
      {
         HashMap objid_map = table._objid_map;

         if (objid_map != null && objid_map.containsKey(objid))
            throw new ExportException("internal error: ObjID already in use");

         HashMap sobjid_map = table._special_objid_map;

         if (sobjid_map != null && sobjid_map.containsKey(objid))
            throw new ExportException("internal error: ObjID already in use");

         if (table._findRef(remote) != null)
            throw new ExportException("internal error: object already exported");

         if (sobjid_map == null)
            sobjid_map = new HashMap(3);

         HashMap rmap = table._reference_map;

         if (rmap == null)
            rmap = new HashMap();

         sobjid_map.put(objid, ref);
         try
         {
            rmap.put(ref, ref);
         }
         catch (RuntimeException ex)
         {
            sobjid_map.remove(objid);
            throw ex;
         }
         catch (Error ex)
         {
            sobjid_map.remove(objid);
            throw ex;
         }

         if (table._special_objid_map == null)
            table._special_objid_map = sobjid_map;

         if (table._reference_map == null)
            table._reference_map = rmap;
      }
      return target;
   }

   /**
    * Exports under a fresh ObjID. If creating the Target fails, the ref is removed again before
    * the exception propagates.
    */
   public static Target put(Remote remote) throws RemoteException {
      ObjID objid = new ObjID();

      Ref ref = OBJECT_TABLE._export(objid, remote);
      try
      {
         return new Target(ref);
      }
      catch (RuntimeException ex)
      {
         ref.remove();
         throw ex;
      }
      catch (Error ex)
      {
         ref.remove();
         throw ex;
      }
   }

   /**
    * Same as put(Remote), but with a caller-chosen ObjID that must not already be in use.
    */
   public static Target put(ObjID objid, Remote remote) throws RemoteException {
      Ref ref = OBJECT_TABLE._export(objid, remote);
      try
      {
         return new Target(ref);
      }
      catch (RuntimeException ex)
      {
         ref.remove();
         throw ex;
      }
      catch (Error ex)
      {
         ref.remove();
         throw ex;
      }
   }

   /**
    * Drops all lease and table state under both locks, queue lock first. The thread reference is
    * saved before _shutDown nulls it, so the server thread can still be interrupted and exit.
    */
   public static void shutDown() {
      DGCQueue dgc = DGC_QUEUE;
      ObjectTable table = OBJECT_TABLE;
      synchronized (dgc)
      {
         synchronized (table)
         {
            dgc._shutDown();
            Thread temp_dgc_thread = table._dgc_thread;

            table._shutDown();

            if (temp_dgc_thread != null)
               temp_dgc_thread.interrupt();
         }
      }
   }

   /*
    * Non-static private methods.
    */
   private synchronized Ref _export(ObjID objid, Remote remote) throws RemoteException {
      // Runs under the table lock and rejects an ObjID already in either map or an object already
      // exported. The first export, or the first after a shutdown, finds no reference queue and
      // builds a new queue and ObjID map. These are published only after the insert succeeds,
      // together with a new server thread in the RMI thread group whose context class loader is
      // the system loader.
      Ref ref;
      boolean first_pass = false;
      HashMap sobjid_map = _special_objid_map;

      if (sobjid_map != null && sobjid_map.containsKey(objid))
         throw new ExportException(
            "internal error: ObjID already in use");

      HashMap objid_map = _objid_map;

      if (objid_map != null && objid_map.containsKey(objid))
         throw new ExportException("internal error: ObjID already in use");

      if (_findRef(remote) != null)
         throw new ExportException("object already exported");

      ReferenceQueue rq = _reference_queue;

      if (rq == null)
      {
         first_pass = true;
         rq = new ReferenceQueue();
         objid_map = new HashMap();
      }

      HashMap rmap = _reference_map;

      if (rmap == null)
         rmap = new HashMap();

      // Registered on rq so the collector reports it once the object is only weakly reachable.
      ref = new Ref(remote, rq, objid);
      objid_map.put(objid, ref);

      try
      {
         rmap.put(ref, ref);
      }
      catch (RuntimeException ex)
      {
         objid_map.remove(objid);
         ref.clear(); // just in case it was enqueued
         throw ex;
      }
      catch (Error ex)
      {
         objid_map.remove(objid);
         ref.clear(); // just in case it was enqueued
         throw ex;
      }

      if (first_pass)
      {
         Thread dgc_thread = new Thread(RMIUtil.getRMIThreadGroup(),
                                        this,
                                        "DGCServerThread");

         AccessController.doPrivileged(RMIUtil.setCCLAction(dgc_thread,
            (ClassLoader)AccessController.doPrivileged(
               RMIUtil.getSysLoaderAction())));
         _objid_map = objid_map;
         _reference_queue = rq;
         _dgc_thread = dgc_thread;
         dgc_thread.start();
      }
      if (_reference_map == null)
         _reference_map = rmap;
      return ref;
   }

   /**
    * Synchronized on the table; DGC code calls it while holding the queue lock, which follows the
    * queue-then-table lock order.
    */
   private synchronized Ref _getRef(ObjID objid) {
      HashMap objid_map = _objid_map;
      return objid_map == null ? null : (Ref)objid_map.get(objid);
   }

   private synchronized SpecialRef _getSpecialRef(ObjID objid) {
      HashMap sobjid_map = _special_objid_map;
      return sobjid_map == null ? null : (SpecialRef)sobjid_map.get(objid);
   }

   /**
    * Wrapping the object in a Key makes the lookup compare by identity, not by the object's own
    * equals or hashCode.
    */
   private synchronized ObjectRef _findRef(Remote remote) {
      HashMap rmap = _reference_map;

      if (rmap == null)
         return null;

      return (ObjectRef)rmap.get(new Key(remote));
   }

   /**
    * Leaves _reference_map and _special_objid_map in place, so special exports stay registered.
    */
   private synchronized void _shutDown() {
      _objid_map = null;
      _reference_queue = null;
      _dgc_thread = null;
   }
}
