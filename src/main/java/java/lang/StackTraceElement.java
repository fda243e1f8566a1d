/*
 * Describes one call-stack frame by class name, method name, source file and line number, and
 * prints it as "Class.method(File:line)". The public constructor builds a frame and rejects a null
 * class or method name. createStackTrace builds frames from parallel arrays of runtime methods and
 * program counters, and keeps each method and counter in transient fields. A line number of -2
 * marks a native frame and -1 an unknown line; isNativeMethod and toString test for these.
 */
package java.lang;

import COM.velvivia.PercClassLoader.Method;

import java.io.Serializable;

public final class StackTraceElement 
implements Serializable
{
    
    
    /**
     * Runtime method and offset behind this frame; only createStackTrace sets them, and
     * serialization drops them.
     */
    transient    Method  meth  = null;
    transient    int     pc                        ;

    private   int     lineNumber;    
    private   String  fileName  ;

    public String    declaringClass;    
    public String    methodName;    


    
    private static final long serialVersionUID = 6992337162326171013L;   
    



/**
 * Leaves every field unset so createStackTrace can assign them directly, skipping the public
 * constructor's null checks.
 */
private
StackTraceElement
    ()
    {
    }



public
StackTraceElement ( String  a_declaringClassName
                  , String  a_methodName
                  , String  a_fileName
                  , int     a_lineNumber
                  )
  {
    if  ( a_declaringClassName == null )
      {
        throw new NullPointerException ( "Declaring class is null" ) ;
      }
    else if  ( a_methodName == null )
      {
        throw new NullPointerException ( "Method name is null" ) ;
      }
    this.declaringClass = a_declaringClassName;
    this.methodName = a_methodName;
    this.fileName = a_fileName;
    this.lineNumber = a_lineNumber;
  }



public
boolean 
equals
       ( Object  obj
       )
  {
    if  ( obj instanceof StackTraceElement  )
      {
        StackTraceElement ste = (StackTraceElement) obj;
        // File names match when both are null or equal. Class and method names are dereferenced
        // without a null test.
        boolean ok = (    ( this.fileName == ste.fileName )
                       || ( (this.fileName != null) && (this.fileName.equals ( ste.fileName) )
                          )
                     );
        ok = (    ok
             &&  ( this.lineNumber == ste.lineNumber)
             &&  this.declaringClass.equals  ( ste.declaringClass )
             &&  this.methodName.equals  ( ste.methodName )
             );
        return ok;
      }
    else  // object to compare is not of the same type
      {
        return false;
      }
  }



public
String  getClassName
( )
    {
        
        return this.declaringClass;
    }
    




public
String  getFileName  ()
    {
        return this.fileName;
    }
    





public
int  getLineNumber  ()
    {
        return this.lineNumber;
    }
    




public
String  getMethodName  ()
    {
        return this.methodName;
    }
    




public
int  hashCode  ()
    {
        // Sums the parts, with a null file counting as 0, so elements equal under equals hash
        // alike.
        return   this.declaringClass.hashCode ()
               + this.methodName.hashCode ()
               + (  (this.fileName == null) ? 0 : this.fileName.hashCode () )
               + this.lineNumber;
    }
    




static
StackTraceElement[] 
    createStackTrace
             ( Method  [  ] mthd_stack
             , int     [  ] pc_stack
             , boolean      is_first
             )
    {
        int            first, last;
        boolean        found;
        Class          thrw;

        

        // When is_first is set, entry 0 is skipped. After it, each leading frame whose class is
        // Throwable or a subclass and whose method name begins with "<i" is skipped as well.
        first = is_first ? 1 : 0;
        thrw = Throwable.class;
        
        found = !is_first;


	// scan the stack until a first method that is not Throwable's constructor
        while    ( ! found )
        {
	    if (
                thrw.isAssignableFrom (mthd_stack [ first ].perc_class.jl_class)
                &&  mthd_stack[ first ].name.startsWith ("<i")
                )
	    {
                first++;
	    }
            else
	    {
                found = true;
            }
        }

        // Trailing null slots are unused, so last stops on the final non-null entry.
        last =    mthd_stack.length - 1;

	// trim away the null entries at the end 
        while  (   null == mthd_stack[ last ]
               )
          {
            last--;
          }
          
        StackTraceElement ste;
        // Holds entries first..last inclusive, shifted to start at 0; for example first 2 and last
        // 5 give four elements, with st[0] built from mthd_stack[2].
        final StackTraceElement [  ] st = new StackTraceElement [  ( ( ( last ) - ( first ) ) + 1 ) ];
        for ( int j = first; j <= ( last ); j++ )
        {
            ste = new StackTraceElement (  );
	    Method mthd = mthd_stack[ j ];
            // Slashes become dots, so "a/b/C" reads "a.b.C".
            ste.declaringClass =
                   mthd.perc_class.name.replace ( '/', '.' );
            ste.methodName = mthd.getName (  );
            ste.fileName = mthd.perc_class.src_file;
            ste.lineNumber =
                        Throwable.lineNumberFromMethodAndPC (
                                                              mthd
                                                            , pc_stack[ j ]
                                                            );
            ste.meth = mthd;
            ste.pc = pc_stack[ j ];
            st[ ( j - first ) ] = ste;
        }
        
        return st;


    }
    




public
boolean   isNativeMethod  ()
    {
        boolean  is_NativeMethod = false;
        // line number -2 marks a native method
        if  ( this.lineNumber == -2 )
            {
                is_NativeMethod = true;
            }
    
            return is_NativeMethod;
    }
    





public
String   toString ()
  {

    StringBuffer sb = new StringBuffer  ( this.declaringClass );
    sb.append  ( '.' );
    sb.append  ( this.methodName );
    sb.append  ( '(' );
    // The native test comes first, so a native frame prints "(Native Method)" even if it has a
    // file. Output looks like "p.C.m(C.java:12)", or "p.C.m(C.java)" when the line is -1.
    if  ( this.isNativeMethod () )
      {
        sb.append  ( "Native Method)" );
      }
    else if  ( this.fileName == null )
      {
        sb.append  ( "Unknown Source)" );
      }
    else
      {
        sb.append  ( this.fileName );
        // line number -1 means unknown
        if  ( this.lineNumber != -1 )
          {
            sb.append  ( ':' );
            sb.append  ( this.lineNumber );
            sb.append  ( ')' );
          }
        else
          {
            sb.append  ( ')' );
          }
      }

    return sb.toString();
  }
}
